/*
 * Renders the body of a patient-information dialog inside a caller's column: a top bar whose
 * navigation icon dismisses, then a scrollable list of patient details with a scrollbar laid over
 * its right edge. The caller owns and passes in all state. The scroll state drives the list,
 * compactMode switches the animated summary, and patientInfos plus recordInfosViewState supply the
 * values shown.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.drugs
import zalnenex.app.generated.resources.no_comments
import zalnenex.app.generated.resources.no_drugs

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.views.shared.LabelAndValueView
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar

/**
 * Extends ColumnScope, so it must be called from within a Column; its top bar, spacer and box
 * stack vertically in that parent.
 */
@Composable
internal fun ColumnScope.AnalysisPatientInfoDialogContent(
    onDismissRequest: () -> Unit,
    scrollState: ScrollState,
    rememberAdapterScroll: InpVerticalScrollBar,
    recordInfosViewState: EcgRecordInfosViewState,
    iconsSize: Dp,
    compactMode: MutableState<Boolean>,
    patientInfos: State<EcgRecordInfosViewState.PatientInfosViewState>
) {
  TopAppBar(
      title = {},
      navigationIcon = {
        AnalysisPatientInfoNavigationIcon(onDismissRequest)
      }
  )
  Spacer(Modifier.height(8.dp))
  // The Box lets the scrollbar sit over the column's end instead of taking up its own space beside
  // it.
  Box(
      contentAlignment = Alignment.TopStart,
      modifier = Modifier.fillMaxWidth()
  ) {
    // Padding comes before verticalScroll, so the 16dp side margins stay fixed while the content
    // scrolls inside them.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .verticalScroll(scrollState)
    ) {
      // Keyed on compactMode's value, so toggling that state animates a swap of the summary block.
      AnimatedContent(compactMode.value) {
        AnalysisPatientInfoCompactContent(
            patientInfos,
            iconsSize,
            recordInfosViewState
        )
      }
      // These gaps add to the column's 8dp spacing: 8 + 4 spacer + 8 + 4 top padding gives 24dp
      // above the comments row, while the drugs row sits 8 + 4 = 12dp below comments.
      Spacer(Modifier.height(4.dp))
      LabelAndValueView(
          label = stringResource(Res.string.comments_text),
          value = recordInfosViewState.comments,
          emptyText = stringResource(Res.string.no_comments),
          icon = Icons.AutoMirrored.Filled.Comment,
          iconSize = iconsSize,
          modifier = Modifier.padding(top = 4.dp)
      )
      LabelAndValueView(
          label = stringResource(Res.string.drugs),
          value = recordInfosViewState.drugs,
          emptyText = stringResource(Res.string.no_drugs),
          icon = Icons.Default.Medication,
          iconSize = iconsSize,
          modifier = Modifier.padding(top = 4.dp)
      )
    }
    // alwaysVisible = true asks for the bar to stay shown, and its position comes from the
    // rememberAdapterScroll the caller supplies.
    InpScrollbarView(
        scrollBar = rememberAdapterScroll,
        modifier = Modifier.align(Alignment.CenterEnd),
        alwaysVisible = true
    )
  }
}
