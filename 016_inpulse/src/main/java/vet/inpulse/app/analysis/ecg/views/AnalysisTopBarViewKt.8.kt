package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.date_of_exam
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.exam_info
import zalnenex.app.generated.resources.responsible_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar

@Composable
private fun recordInfosView(
  recordInfosViewState: EcgRecordInfosViewState,
  iconsSize: Float,
  modifier: Modifier,
) {
  // Rows are spaced 4 dp apart; all three always render, even when every value is blank.
  Column(
      modifier = modifier,
      verticalArrangement = Arrangement.spacedBy(4.dp)
  ) {
    // The heading has a null label and no icon, so it renders as a plain title above the three
    // labelled rows.
    infoText(
        text = stringResource(Res.string.exam_info),
        label = null,
        style = MaterialTheme.typography.titleMedium
    )
    // Blank values are shown as a dash
    recordInfosViewState.establishmentName.ifBlank { "-" }.let {
      infoText(
          text = it,
          label = stringResource(Res.string.establishment_text),
          icon = {
            establishmentIcon(iconsSize = iconsSize)
          },
      )
    }
    // Same blank-to-dash rule as the establishment row, so an empty responsible name still renders
    // a row with its label and icon.
    recordInfosViewState.responsibleName.ifBlank { "-" }.let {
      infoText(
          text = it,
          label = stringResource(Res.string.responsible_text),
          icon = {
            responsibleDrawable()
          },
      )
    }
    // examDateTime is shown as the string it arrives as; no date formatting happens here, and a
    // blank value falls back to the dash.
    recordInfosViewState.examDateTime.ifBlank { "-" }.let {
      infoText(
          text = it,
          label = stringResource(Res.string.date_of_exam),
          icon = {
            examDateIcon(iconsSize = iconsSize)
          },
      )
    }
  }
}

/**
 * Forwards every argument to dialogContent unchanged, adding only the constraints scope.
 */
@Composable
private fun dialogBody(
  modifier: Modifier,
  compactMode: MutableState<Boolean>,
  onDismissRequest: () -> Unit,
  scrollState: ScrollState,
  rememberAdapterScroll: InpVerticalScrollBar,
  recordInfosViewState: EcgRecordInfosViewState,
  iconsSize: Float,
  patientInfos: State<*>,
) {
  // BoxWithConstraints is used only to hand its scope to dialogContent, so the content can read
  // the dialog's measured constraints; dialogContent draws nothing here beyond that.
  BoxWithConstraints {
    dialogContent(
        modifier = modifier,
        compactMode = compactMode,
        onDismissRequest = onDismissRequest,
        scrollState = scrollState,
        rememberAdapterScroll = rememberAdapterScroll,
        recordInfosViewState = recordInfosViewState,
        iconsSize = iconsSize,
        patientInfos = patientInfos,
        scope = this,
    )
  }
}
