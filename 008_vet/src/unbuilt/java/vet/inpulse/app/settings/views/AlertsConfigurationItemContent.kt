/*
 * Builds one lazy-list entry for the alert settings screen: a section titled with the
 * selected-species string, holding a single-choice segmented row of species, then a spacer and a
 * centered bold info line. The row switches, with an animation, between a labelled variant and an
 * icon-only variant based on the observed view width. The selection is not stored here; taps are
 * passed to the caller's callback.
 */
package vet.inpulse.app.settings.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.selected_species
import zalnenex.app.generated.resources.settings_alarms_config_range_slider_info
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.drawable
import vet.inpulse.app.shared.utils.getSpeciesName
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView
import vet.inpulse.core.models.model.KnownSpecies

/**
 * Takes state handles for layout (useColumn, viewWidth), so reading their values inside content
 * makes the item recompose when they change. enabledSpeciesMap and selectedSpecies are plain
 * values, fixed for the life of the instance, so the pills show whatever selection was passed in.
 */
@Suppress("CyclomaticComplexMethod", "LongMethod")
internal class AlertsConfigurationItemContent(
    private val useColumn: State<Boolean>,
    private val viewWidth: MutableState<Dp>,
    private val enabledSpeciesMap: Map<KnownSpecies, Boolean>,
    private val selectedSpecies: KnownSpecies,
    private val onSelectedSpeciesChanged: (KnownSpecies) -> Unit,
) {
    /**
     * The 400.dp threshold is inclusive: a width of 400.dp picks the labelled row, while 399.dp
     * picks the icon-only row. Crossing the threshold animates between the two rows.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        SettingsSectionItemView(
            title = stringResource(Res.string.selected_species).toAnnotatedString(),
            useColumn = useColumn.value,
        ) {
            // Wide layouts show species names, narrow ones leave the label empty
            AnimatedContent(viewWidth.value >= 400.dp) { isGreater ->
                if (isGreater) {
                    // Every key of enabledSpeciesMap becomes a pill, including species mapped to
                    // false, which are shown as disabled. Sorting by ordinal keeps the enum's
                    // declaration order whatever the map's iteration order. The enabled lookup is
                    // remembered per map, and a missing key counts as disabled.
                    SettingsSingleChoiceSegmentedButtonsView(
                        items = enabledSpeciesMap.keys.toList().sortedBy { it.ordinal },
                        selectedItem = selectedSpecies,
                        pillLabel = { item ->
                            stringResource(item.getSpeciesName())
                        },
                        pillIcon = {
                            Icon(
                                Icons.Filled.Fingerprint,
                                contentDescription = null
                            )
                        },
                        isItemEnabled = remember(enabledSpeciesMap) {
                            { enabledSpeciesMap[it] ?: false }
                        },
                        onSelectedPillChanged = onSelectedSpeciesChanged,
                    )
                } else {
                    // Uses the same items, selection and enabled rule as the wide branch, so the
                    // pills stay in the same order when the width changes. A species whose
                    // drawable() is null gets no icon here, which leaves a pill with neither label
                    // nor icon.
                    SettingsSingleChoiceSegmentedButtonsView(
                        items = enabledSpeciesMap.keys.toList()
                            .sortedBy { it.ordinal },
                        selectedItem = selectedSpecies,
                        pillLabel = {
                            ""
                        },
                        pillIcon = { item ->
                            item.drawable()?.let { drawable ->
                                Icon(
                                    painter = painterResource(
                                        drawable,
                                    ),
                                    contentDescription = null,
                                )
                            }
                        },
                        isItemEnabled = remember(enabledSpeciesMap) {
                            { enabledSpeciesMap[it] ?: false }
                        },
                        onSelectedPillChanged = onSelectedSpeciesChanged,
                    )
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(Res.string.settings_alarms_config_range_slider_info),
            modifier = Modifier
                .fillMaxWidth(),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
