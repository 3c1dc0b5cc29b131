/*
 * Renders the histogram preferences panel: a top bar with a back action, a two-chip switch between
 * a groups mode and a steps mode, and one slider for the active mode. All values come in through
 * the constructor, and every user action goes out through a callback. The caller therefore owns
 * the state and must recompose with new values before the chips or slider change. The mode flag
 * chooses which slider is built, and the switch between the two sliders is animated.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.control_mode
import zalnenex.app.generated.resources.groups
import zalnenex.app.generated.resources.histogram_preferences
import zalnenex.app.generated.resources.steps
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.ElevatedFilterChipItemView

/**
 * Keeps no state of its own. Each shown value is paired with a change callback, and each
 * interaction source is handed unchanged to the matching slider.
 */
internal class HistogramSettingsCardContent(
    private val onBackRequest: () -> Unit,
    private val controlledByGroupsAmount: Boolean,
    private val onControlledByGroupsAmountChanged: (Boolean) -> Unit,
    private val groupsAmount: Int,
    private val onGroupsAmountChanged: (Int) -> Unit,
    private val groupInteractionSource: MutableInteractionSource,
    private val step: Int,
    private val onStepChanged: (Int) -> Unit,
    private val stepInteractionSource: MutableInteractionSource,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        TopAppBar(
            title = {
                Text(
                    text = stringResource(Res.string.histogram_preferences),
                    style = MaterialTheme.typography.titleMedium
                )
            },
            navigationIcon = {
                NavigationIconContent(
                    onBackRequest = onBackRequest
                )
            })
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = stringResource(Res.string.control_mode),
                    textAlign = TextAlign.Right,
                    style = MaterialTheme.typography.titleSmall
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Exactly one chip is selected at a time, because the second chip uses the
                    // negated flag. Each click reports a fixed mode, so clicking an already
                    // selected chip sends the same value again.
                    ElevatedFilterChipItemView(
                        selected = controlledByGroupsAmount,
                        label = stringResource(Res.string.groups),
                        onClick = { onControlledByGroupsAmountChanged(true) })
                    ElevatedFilterChipItemView(
                        selected = controlledByGroupsAmount.not(),
                        label = stringResource(Res.string.steps),
                        onClick = { onControlledByGroupsAmountChanged(false) })
                }
            }
            // The target state is the composable to show. With the flag true it is the groups
            // slider, and with false it is the step slider. The content block only invokes the
            // chosen lambda.
            AnimatedContent(
                targetState = when {
                    controlledByGroupsAmount -> {
                        @Composable {
                            GroupsSliderContent(
                                groupsAmount = groupsAmount,
                                onGroupsAmountChanged = onGroupsAmountChanged,
                                groupInteractionSource = groupInteractionSource
                            )
                        }
                    }

                    else -> {
                        @Composable {
                            StepSliderContent(
                                step = step,
                                onStepChanged = onStepChanged,
                                stepInteractionSource = stepInteractionSource
                            )
                        }
                    }
                }
            ) { content ->
                content()
            }
        }
    }
}
