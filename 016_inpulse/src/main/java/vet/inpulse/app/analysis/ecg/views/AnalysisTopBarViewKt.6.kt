package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar

// ============================================================================
// INFORMATIONS PATIENT - Dialog principal
// ============================================================================
@Composable
private fun BoxWithConstraintsScope.patientInfoDialogBox(
    modifier: Modifier,
    compactMode: MutableState<Boolean>,
    onDismissRequest: () -> Unit,
    scrollState: ScrollState,
    rememberAdapterScroll: InpVerticalScrollBar,
    recordInfosViewState: EcgRecordInfosViewState,
    iconsSize: Float,
    patientInfos: State<EcgRecordInfosViewState.PatientInfosViewState>,
) {
    // Compact layout whenever the available width is 440dp or less
    compactMode.setCompactMode(maxWidth <= 440.dp)
    // Height is capped at 480dp; taller content scrolls through the given scroll state.
    ElevatedCard(
        modifier = modifier.heightIn(max = 480.dp),
        shape = MaterialTheme.shapes.medium,
    ) {
        patientInfoDialogBody(
            onDismissRequest = onDismissRequest,
            scrollState = scrollState,
            rememberAdapterScroll = rememberAdapterScroll,
            recordInfosViewState = recordInfosViewState,
            iconsSize = iconsSize,
            compactMode = compactMode,
            patientInfos = patientInfos
        )
    }
}

/**
 * These wrappers only read or write the state value, so callers never touch value directly.
 */
private fun MutableState<Boolean>.isCompactMode() = value
private fun MutableState<Boolean>.setCompactMode(value: Boolean) { this.value = value }
private fun State<EcgRecordInfosViewState.PatientInfosViewState>.getPatientInfos() = value

/**
 * When no icon is given, an empty 18dp box keeps text rows aligned with rows that do show an icon.
 */
@Composable
private fun infoText(
    text: String,
    label: String,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    icon: @Composable () -> Unit = {
        Box(
            Modifier.size(18.dp)
        ){}
    }
) = Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    icon.invoke()
    // The content switches on whether the label has non-blank text, so adding or clearing a label
    // animates the transition instead of popping in or out.
    AnimatedContent(!label.isNullOrBlank()) { anim ->
        infoTextContent(label, style, this, anim)
    }
    // Weight 1f lets the text take all width left after the icon and label, so long values wrap
    // inside the row.
    Text(
        text = text,
        style = style,
        modifier = Modifier.weight(1f)
    )
}
