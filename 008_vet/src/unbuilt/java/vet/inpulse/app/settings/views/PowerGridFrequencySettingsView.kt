/*
 * Shows a settings screen where the user picks the power grid frequency from the values of
 * UtilityFrequency. The caller owns the selected value. PowerGridFrequencySettingsView measures
 * its available width, decides whether the section stacks vertically, and hosts a one-item
 * LazyColumn with a scrollbar bound to the same list state. PowerGridSelectionItem builds the
 * section from an icon, title, description and segmented buttons, and passes each pick back
 * through the callback without storing it.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.power_grid_frequency
import zalnenex.app.generated.resources.power_grid_frequency_support_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.models.utils.UtilityFrequency

@Composable
fun PowerGridFrequencySettingsView(
    modifier: Modifier,
    selectedPowerGridFrequency: UtilityFrequency,
    onSelectedPowerGridFrequencyChanged: (UtilityFrequency) -> Unit,
) {
    // Starts at 0.dp, so the first composition sees a width below 420.dp and lays the section out
    // as a column until the real width is written below.
    var viewWidth by remember { mutableStateOf(0.dp) }
    // Stack the section layout vertically on narrow widths
    val useColumn by remember(viewWidth) { derivedStateOf { viewWidth < 420.dp } }
    // This list state is shared by the LazyColumn and the scrollbar adapter, so the scrollbar
    // follows the list's scroll position.
    val lazyListState = rememberLazyListState()
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)
    BoxWithConstraints(
        modifier = modifier,
    ) {
        // Writing the measured width into state makes useColumn recompute. For example, 600.dp
        // gives false (row layout) and 360.dp gives true (stacked layout).
        viewWidth = maxWidth

        LazyColumn(
            modifier = Modifier
                .fillMaxSize(),
            state = lazyListState,
        ) {
            item {
                PowerGridSelectionItem(selectedPowerGridFrequency, onSelectedPowerGridFrequencyChanged, useColumn)
            }
        }

        // Placed after the LazyColumn in the same box, so it is drawn over the list's end edge
        // rather than taking its own width.
        InpScrollbarView(
            adapter = rememberAdapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            alwaysVisible = true,
        )
    }
}

@Composable
fun PowerGridSelectionItem(selectedPowerGridFrequency: UtilityFrequency, onSelectedPowerGridFrequencyChanged: (UtilityFrequency) -> Unit, useColumn: Boolean) {
    SettingsSectionItemView(
        leading = { Icon(imageVector = Icons.Outlined.Bolt, contentDescription = null) },
        title = stringResource(Res.string.power_grid_frequency).toAnnotatedString(),
        columnLayout = useColumn,
        content = {
            SettingsItemDescriptionView(
                text = stringResource(Res.string.power_grid_frequency_support_text),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 32.dp,
                        bottom = 4.dp,
                    ),
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 32.dp,
                        top = 4.dp,
                        bottom = 4.dp,
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Offers every UtilityFrequency entry in declaration order, labelled by toString.
                // Every option is enabled. A new choice goes straight to the caller's callback, so
                // the highlighted button changes only when the caller passes a new
                // selectedPowerGridFrequency.
                SettingsSingleChoiceSegmentedButtonsView(
                    options = UtilityFrequency.entries,
                    selectedOption = selectedPowerGridFrequency,
                    label = { frequency -> Text(frequency.toString()) },
                    isOptionEnabled = { true },
                    onSelectedOptionChanged = onSelectedPowerGridFrequencyChanged,
                )
            }
        },
    )
}
