/*
 * Renders a patient information card inside a BoxWithConstraints scope, choosing compact or
 * regular rows from the width the scope allows. The class holds every displayed value as a field
 * and implements Function3, so the composition runtime can call invoke with the scope, the current
 * Composer and a set of change flags. invoke first uses those flags to decide whether to run the
 * body or skip to the group end. When the body runs, it writes the compact flag into the shared
 * MutableState, then builds an elevated card holding a scrolling column of twelve icon rows,
 * followed by the scrollbar call.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.MonitorWeight
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.heightIn
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

/**
 * Fields are fixed at construction and read on every invoke. The scroll state and the compact-mode
 * state are objects held by the caller too, so anything written to them here is visible to every
 * other holder.
 */
private class AcquisitionPatientInfoCardLambda
(
    val modifier: Modifier,
    val compactMode: MutableState<Boolean>,
    val onDismissRequest: () -> Unit,
    val scrollState: ScrollState,
    val rememberAdapterScroll: InpVerticalScrollBar,
    val patientAge: String,
    val patientWeight: String,
    val patientOwnerName: String,
    val species: PatientSpecies,
    val patientName: String,
    val breed: PatientBreed,
    val establishmentName: String,
    val examDateTime: String,
    val responsibleVetName: String,
    val surgeonName: String,
    val auxiliary1Name: String,
    val auxiliary2Name: String
): Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope, `$composer`: Composer, `$changed`: Int) {
        sourceInformation(`$composer`, "C259@10149L6,260@10178L2307,257@10037L2448:AcquisitionPatientInfoDialogView.kt#6b7gh1")
        // rem starts as the caller's flags and gains the scope's change bits below; only rem is
        // used for the skip decision.
        var rem = `$changed`
        // Bits 1–2 describe the scope. When both are clear, the caller gave no information about
        // it, so the composer is asked directly and 4 (changed) or 2 (unchanged) is merged in.
        if (`$changed` and 0b0110 == 0) {
            rem = rem or if (`$composer`.changed(scope)) 4 else 2
        }
        // The body is skipped only when the masked bits equal 0b10010: scope unchanged, bit 4 set
        // and bit 0 clear. For example, with $changed = 0 and an unchanged scope, rem = 2, and 2
        // and 0b10011 = 2 ≠ 18, so the body still runs.
        if (`$composer`.shouldExecute(rem and 0b10011 != 0b10010, rem and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1556238675,
                    rem,
                    -1,
                    "vet.inpulse.app.acquisition.monitor.views.components.AcquisitionPatientInfoDialogView.<anonymous>.<anonymous> (AcquisitionPatientInfoDialogView.kt:255)",
                )
            }
            val maxWidth = scope.maxWidth
            // The comparison is strict. At exactly 440 dp the regular rows are used, and at 439 dp
            // the compact ones.
            val compactThreshold = 440.dp
            // Switch to the compact layout when the available width is below the threshold
            compactMode.value = maxWidth < compactThreshold
            val dialogContentShape = MaterialTheme.shapes.medium
            // The card is capped at 480 dp tall, and any content beyond that scrolls inside it
            // rather than growing the card.
            ElevatedCard(
                modifier = modifier.heightIn(max = 480.dp),
                shape = dialogContentShape,
            ) {
                // Scrolling goes through the caller's scrollState, so the position lives outside
                // this lambda and survives recomposition. The 20 dp end padding keeps the rows
                // away from the card's right edge.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(scrollState)
                        .padding(end = 20.dp)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp)
                    ) {

                        // This reads the value written just above, so the branch always matches
                        // the width measured in this same execution.
                        if (compactMode.value) {

                            AcquisitionPatientInfoRowCompact(icon = Icons.Outlined.Event, text = "Age: $patientAge")
                            AcquisitionPatientInfoRowCompact(icon = Icons.Outlined.MonitorWeight, text = "Weight: $patientWeight")
                            AcquisitionPatientInfoRowCompact(icon = Icons.Outlined.AccountCircle, text = "Owner: $patientOwnerName")

                            AcquisitionPatientInfoRowCompact(icon = Icons.Outlined.Pets, text = "Species: ${species.name}")
                            AcquisitionPatientInfoRowCompact(icon = Icons.Outlined.Badge, text = "Name: $patientName")
                            AcquisitionPatientInfoRowCompact(icon = Icons.Outlined.LocalHospital, text = "Breed: ${breed.name}")

                            // Unlike the regular branch, compact rows show the establishment and
                            // exam time with no "Establishment:" or "Examination:" prefix. Every
                            // other row keeps the same label in both branches.
                            AcquisitionPatientInfoRowCompact(icon = Icons.Outlined.Home, text = establishmentName)
                            AcquisitionPatientInfoRowCompact(icon = Icons.Outlined.Event, text = examDateTime)
                            AcquisitionPatientInfoRowCompact(icon = Icons.Outlined.Person, text = "Vet. owner: $responsibleVetName")

                            AcquisitionPatientInfoRowCompact(icon = Icons.Outlined.Person, text = "Vet. surgeon: $surgeonName")
                            AcquisitionPatientInfoRowCompact(icon = Icons.Outlined.Person, text = "Aux. assist. #1: $auxiliary1Name")
                            AcquisitionPatientInfoRowCompact(icon = Icons.Outlined.Person, text = "Aux. assist. #2: $auxiliary2Name")

                        } else {

                            AcquisitionPatientInfoRow(icon = Icons.Outlined.Event, text = "Age: $patientAge")
                            AcquisitionPatientInfoRow(icon = Icons.Outlined.MonitorWeight, text = "Weight: $patientWeight")
                            AcquisitionPatientInfoRow(icon = Icons.Outlined.AccountCircle, text = "Owner: $patientOwnerName")

                            AcquisitionPatientInfoRow(icon = Icons.Outlined.Pets, text = "Species: ${species.name}")
                            AcquisitionPatientInfoRow(icon = Icons.Outlined.Badge, text = "Name: $patientName")
                            AcquisitionPatientInfoRow(icon = Icons.Outlined.LocalHospital, text = "Breed: ${breed.name}")

                            AcquisitionPatientInfoRow(icon = Icons.Outlined.Home, text = "Establishment: $establishmentName")
                            AcquisitionPatientInfoRow(icon = Icons.Outlined.Event, text = "Examination: $examDateTime")
                            AcquisitionPatientInfoRow(icon = Icons.Outlined.Person, text = "Vet. owner: $responsibleVetName")

                            AcquisitionPatientInfoRow(icon = Icons.Outlined.Person, text = "Vet. surgeon: $surgeonName")
                            AcquisitionPatientInfoRow(icon = Icons.Outlined.Person, text = "Aux. assist. #1: $auxiliary1Name")
                            AcquisitionPatientInfoRow(icon = Icons.Outlined.Person, text = "Aux. assist. #2: $auxiliary2Name")

                        }

                    }
                }
                // This runs inside the card content after the scrolling column, once per execution
                // of the body.
                rememberAdapterScroll()
            }
            // traceEventEnd is called only under the same tracing check as traceEventStart, so
            // start and end stay paired.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When the body is skipped, the previously emitted card is kept and compactMode is not
            // rewritten, so it holds the value from the last run.
            `$composer`.skipToGroupEnd()
        }
    }
}
