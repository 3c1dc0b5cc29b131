/*
 * Composables for an ECG patient-info dialog and a clock-based time block.
 * AnalysisPatientInfoDialogView creates scroll state, a compact-mode flag and a derived
 * patient-info state, then passes them all, with the view state and dismiss callback, to
 * patientInfoDialogContent inside a Dialog. timeInfoAnimatedContent switches between compact and
 * full layouts using the value readCompactMode returns. timeInfoContent draws the clock icon and,
 * only in full mode, the duration and an optional time label via timeInfoLabel.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.clock
import zalnenex.app.generated.resources.clock_icon_description
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgTimeViewState
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

@Composable
fun AnalysisPatientInfoDialogView(
    modifier: Modifier = Modifier,
    recordInfosViewState: EcgRecordInfosViewState,
    onDismissRequest: () -> Unit,
) {
    // One scroll state is passed both directly and wrapped in the adapter, so the content and the
    // scrollbar follow the same scroll position.
    val scrollbarState = rememberScrollState()
    val scrollbarAdapter = inpRememberScrollbarAdapter(
        scrollState = scrollbarState,
    )
    // Remembered with no keys, so the flag survives recompositions and starts as false whenever
    // the dialog enters composition. It is passed on as a mutable state so the content can change
    // it.
    val timeCompactModeDelegate = remember { mutableStateOf(false) }
    val iconSize = 24.dp
    // Keyed on recordInfosViewState, so a new view-state instance builds a new derived state.
    // Within one instance, derivedStateOf re-reads patientInfos when snapshot state read there
    // changes.
    val patientInfoDelegate = remember(recordInfosViewState) {
        derivedStateOf { recordInfosViewState.patientInfos }
    }
    // The same callback closes the Dialog on its own dismiss events and is also handed to the
    // content.
    Dialog(
        onDismissRequest = onDismissRequest
    ) {
        patientInfoDialogContent(
            modifier = modifier,
            timeCompactModeDelegate = timeCompactModeDelegate,
            onDismissRequest = onDismissRequest,
            scrollbarState = scrollbarState,
            scrollbarAdapter = scrollbarAdapter,
            recordInfosViewState = recordInfosViewState,
            iconSize = iconSize,
            patientInfoDelegate = patientInfoDelegate,
        )
    }
}

@Composable
private fun timeInfoContent(
    defaultColor: Color,
    timeViewState: EcgTimeViewState,
    timeText: String,
    animatedContentScope: AnimatedContentScope,
    isInCompactMode: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Compact mode shows only the icon, so it gets 24dp. Beside the text in full mode it
        // shrinks to 20dp.
        val iconSize = if (isInCompactMode) 24.dp else 20.dp
        Icon(
            painter = painterResource(Res.drawable.clock),
            contentDescription = stringResource(Res.string.clock_icon_description),
            modifier = Modifier.size(iconSize),
            tint = defaultColor,
        )
        // In compact mode the duration and time label are not composed at all.
        if (!isInCompactMode) {
            Text(
                text = timeViewState.duration,
                color = defaultColor,
                style = MaterialTheme.typography.labelSmall
            )
            // An empty timeText hides the label with an animated exit, and a non-empty one brings
            // it back with an enter animation.
            AnimatedVisibility(
                visible = timeText.isNotEmpty(),
            ) {
                timeInfoLabel(
                    timeText = timeText,
                    defaultColor = defaultColor,
                    animatedVisibilityScope = this,
                )
            }
        }
    }
}

@Composable
private fun timeInfoLabel(
    timeText: String,
    defaultColor: Color,
    animatedVisibilityScope: AnimatedVisibilityScope,
) {
    Text(
        text = timeText,
        color = defaultColor,
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
private fun timeInfoAnimatedContent(
    timeCompactModeDelegate: State<Boolean>,
    defaultColor: Color,
    timeViewState: EcgTimeViewState,
    timeText: String,
) {
    // When the read value changes, AnimatedContent animates from the old layout to the new one.
    // The lambda gets each target value, so during the transition the outgoing and incoming
    // layouts each render with their own flag.
    AnimatedContent(
        targetState = readCompactMode(timeCompactModeDelegate),
    ) { isInCompactMode ->
        timeInfoContent(
            defaultColor = defaultColor,
            timeViewState = timeViewState,
            timeText = timeText,
            animatedContentScope = this,
            isInCompactMode = isInCompactMode
        )
    }
}
