/*
 * A stateless Compose dialog for choosing how a histogram is binned: either by a number of groups
 * (10 to 100) or by a step size (1 to 20). Every value comes in as a parameter and every change
 * goes out through a callback, so the caller must store the new value and pass it back before the
 * chips or slider visibly move. Two filter chips pick the mode, and AnimatedContent renders the
 * slider that belongs to the chosen mode. Each slider shows its current whole-number value in a
 * label that stays above its thumb.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.IconButton
import androidx.compose.material3.Label
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.material3.ExperimentalMaterial3Api
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.control_mode
import zalnenex.app.generated.resources.groups
import zalnenex.app.generated.resources.histogram_preferences
import zalnenex.app.generated.resources.steps
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.ElevatedFilterChipItemView
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * The opt-in is needed because TopAppBar and the slider Label are experimental Material 3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HistogramSettingsDialogView(
    modifier: Modifier = Modifier,
    controlledByGroupsAmount: Boolean,
    groupsAmount: Int,
    step: Int,
    onBackRequest: () -> Unit,
    onControlledByGroupsAmountChanged: (Boolean) -> Unit,
    onGroupsAmountChanged: (Int) -> Unit,
    onStepChanged: (Int) -> Unit,
) {
    // Each slider gets its own remembered interaction source so press and drag state lasts across
    // recompositions and is never shared between the two sliders.
    val sourceStepInteractionSource = remember { MutableInteractionSource() }
    val sourceGroupsInteractionSource = remember { MutableInteractionSource() }
    // Tapping outside or pressing back calls onBackRequest, the same callback as the app bar's
    // navigation button, so the caller decides when the dialog closes.
    Dialog(
        onDismissRequest = onBackRequest
    ) {
        // The container colour is replaced with the theme surface colour while the other
        // elevated-card colours keep their defaults.
        ElevatedCard(
            modifier = modifier,
            colors = CardDefaults
                .elevatedCardColors()
                .copy(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            elevation = CardDefaults.elevatedCardElevation(
                defaultElevation = 4.dp,
            ),
        ) {
            // The navigation slot's button calls onBackRequest, the same path as dismissing the
            // dialog.
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(Res.string.histogram_preferences),
                        style = MaterialTheme.typography.titleMedium
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = onBackRequest
                    ) {
                    }
                },
            )
            Column(
                modifier = Modifier.padding(
                    horizontal = 16.dp, vertical = 8.dp
                ), verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // group by
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // This label names the mode choice made by the two chips beside it.
                    Text(
                        text = stringResource(Res.string.control_mode),
                        textAlign = TextAlign.Right,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Selection comes straight from controlledByGroupsAmount with no local
                        // state, so tapping only reports true and the chip looks selected once the
                        // caller passes the flag back.
                        ElevatedFilterChipItemView(
                            selectedChip = controlledByGroupsAmount,
                            chipName = stringResource(Res.string.groups),
                            onChipSelected = {
                                onControlledByGroupsAmountChanged(true)
                            },
                        )
                        // This chip is the inverse of the groups chip, so exactly one of the two
                        // is selected for any flag value.
                        ElevatedFilterChipItemView(
                            selectedChip = !controlledByGroupsAmount,
                            chipName = stringResource(Res.string.steps),
                            onChipSelected = {
                                onControlledByGroupsAmountChanged(false)
                            },
                        )
                    }
                }
                // the slider itself is the animated state, so switching mode animates between the two sliders
                val sliderContent: @Composable () -> Unit = if (controlledByGroupsAmount) {
                    {
                        // The groups slider reports continuous values, and ceil turns them into
                        // whole numbers by rounding up, e.g. 37.2 becomes 38.0 and then 38;
                        // roundToInt only converts the already whole float.
                        Slider(
                            value = groupsAmount.toFloat(),
                            onValueChange = {
                                onGroupsAmountChanged(ceil(it).roundToInt())
                            },
                            thumb = {
                                Label(
                                    label = {
                                        Card(
                                            modifier = Modifier.padding(8.dp)
                                        ) {
                                            // Here `it` is the slider state from the thumb lambda,
                                            // and its value is rounded to the nearest whole number
                                            // for display, e.g. 37.6 shows as 38.
                                            Text(
                                                text = it.value.roundToInt().toString(),
                                                textAlign = TextAlign.Center,
                                                style = MaterialTheme.typography.bodyMedium,
                                            )
                                        }
                                    },
                                    interactionSource = sourceGroupsInteractionSource,
                                    isPersistent = true,
                                ) {
                                    // The thumb and the label share one interaction source, so the
                                    // label tracks this thumb's interactions; isPersistent keeps
                                    // the label shown even when the thumb is idle.
                                    SliderDefaults.Thumb(
                                        interactionSource = sourceGroupsInteractionSource,
                                    )
                                }
                            },
                            valueRange = 10f..100f,
                        )
                    }
                } else {
                    {
                        // The step slider uses ceil followed by toInt, so any fraction rounds up
                        // within 1 to 20, e.g. 4.1 is reported as 5.
                        Slider(
                            value = step.toFloat(),
                            onValueChange = {
                                onStepChanged(ceil(it).toInt())
                            },
                            thumb = {
                                Label(
                                    label = {
                                        Card(
                                            modifier = Modifier.padding(8.dp)
                                        ) {
                                            // This is the same display rounding as the groups
                                            // label, applied to the step slider's state.
                                            Text(
                                                text = it.value.roundToInt().toString(),
                                                textAlign = TextAlign.Center,
                                                style = MaterialTheme.typography.bodyMedium,
                                            )
                                        }
                                    },
                                    interactionSource = sourceStepInteractionSource,
                                    isPersistent = true,
                                ) {
                                    // This thumb uses the step slider's own interaction source,
                                    // which keeps its label separate from the groups slider's
                                    // label.
                                    SliderDefaults.Thumb(
                                        interactionSource = sourceStepInteractionSource,
                                    )
                                }
                            },
                            valueRange = 1f..20f,
                        )
                    }
                }
                // The target state is the selected slider lambda, and the content block draws
                // whichever lambda AnimatedContent is currently showing, including the outgoing
                // one while a transition runs.
                AnimatedContent(
                    targetState = sliderContent,
                ) { content ->
                    content()
                }
            }
        }
    }
}
