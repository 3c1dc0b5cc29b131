/*
 * Builds the body of a patient-information dialog in Compose: a top app bar, then a scrolling
 * column of patient and exam details with a vertical scrollbar laid over its right edge. The class
 * only stores the values it is given and shows them through one composable operator. That operator
 * extends ColumnScope, so it can only be called inside a caller's Column, which stacks the bar,
 * spacer and box from top to bottom. When the shared compactMode state changes, the detail block
 * is swapped with an animation.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

/**
 * Every constructor value is read again on each recomposition. Only compactMode is observable
 * state, so changes to the plain String fields show up only if the caller builds a new instance.
 */
internal class AcquisitionPatientInfoDialogViewContent(
    private val onDismissRequest: () -> Unit,
    private val scrollState: ScrollState,
    private val rememberAdapterScroll: InpVerticalScrollBar,
    private val compactMode: MutableState<Boolean>,
    private val patientAge: String,
    private val patientWeight: String,
    private val patientOwnerName: String,
    private val species: PatientSpecies,
    private val patientName: String,
    private val breed: PatientBreed,
    private val establishmentName: String,
    private val examDateTime: String,
    private val responsibleVetName: String,
    private val surgeonName: String,
    private val auxiliary1Name: String,
    private val auxiliary2Name: String
) {

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun ColumnScope.invoke() {
        // The dismiss callback is passed on to the navigation icon, so closing the dialog is left
        // to whoever created this instance.
        TopAppBar(
            title = {
                Text(text = AcquisitionPatientInfoTitle)
            }, navigationIcon = {
                AcquisitionPatientInfoDialogNavigationIcon(onDismissRequest)
            }

        )

        Spacer(modifier = Modifier.height(8.dp))
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // Only this inner column scrolls, so the app bar and spacer above it stay fixed. The
            // 16dp horizontal padding keeps the text clear of the scrollbar drawn over the right
            // edge.
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .verticalScroll(state = scrollState),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Reading compactMode.value here ties this block to that state. Flipping it, for
                // example from false to true, recomposes the block and animates from the full
                // layout to the compact one.
                AnimatedContent(
                    targetState = compactMode.value
                ) { compact ->
                    AcquisitionPatientInfoDetails(
                        patientAge = patientAge,
                        patientWeight = patientWeight,
                        patientOwnerName = patientOwnerName,
                        species = species,
                        patientName = patientName,
                        breed = breed,
                        establishmentName = establishmentName,
                        examDateTime = examDateTime,
                        responsibleVetName = responsibleVetName,
                        surgeonName = surgeonName,
                        auxiliary1Name = auxiliary1Name,
                        auxiliary2Name = auxiliary2Name,
                        compactMode = compact
                    )
                }
            }

            // This is declared after the column in the same Box, so it is drawn on top of the
            // content. It is driven by rememberAdapterScroll, not by scrollState directly.
            InpScrollbarView(
                scroll = rememberAdapterScroll,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true
            )
        }
    }
}
