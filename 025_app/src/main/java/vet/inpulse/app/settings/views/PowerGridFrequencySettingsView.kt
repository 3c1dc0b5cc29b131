/*
 * Shows a settings screen where the user picks the power grid frequency from a row of segmented
 * buttons. The outer view measures its available width and turns it into a flag that chooses
 * between a stacked and a side-by-side layout. It hosts a one-item lazy list with a vertical
 * scrollbar on its right edge. The item builds a titled section whose panel holds a description
 * and one button per frequency entry. The view keeps no selection of its own: the value comes in
 * as a parameter and each tap goes straight to the caller's callback, so the caller must pass the
 * new value back for the buttons to change.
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
import androidx.compose.material.icons.outlined.ElectricBolt
import androidx.compose.material3.Icon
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
import zalnenex.app.generated.resources.automatic
import zalnenex.app.generated.resources.power_grid_frequency
import zalnenex.app.generated.resources.power_grid_frequency_support_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.preferences.subTypes.displayText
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
    // Starts at zero until the first measurement, so the first pass computes useColumn as true
    // because 0.dp is below 420.dp.
    var viewWidth by remember { mutableStateOf(0.dp) }
    // Narrow layouts stack the section title above its content
    val useColumn by remember(viewWidth) { derivedStateOf { viewWidth < 420.dp } }
    // The same list state drives both the list and the scrollbar adapter, which keeps the thumb in
    // step with the list's scroll position.
    val lazyListState = rememberLazyListState()
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)

    BoxWithConstraints(modifier = modifier) {
        // Each pass copies the measured maximum width into viewWidth, and a change re-keys the
        // remember above so useColumn is recomputed; for example, 600.dp gives a side-by-side row
        // and 360.dp a stacked column.
        viewWidth = maxWidth

        LazyColumn(
            modifier = Modifier
                .fillMaxSize(),
            state = lazyListState
        ) {
            // The list holds a single item, so it only lets the section scroll when the height is
            // too small.
            item {
                PowerGridSelectionItem(
                    selectedPowerGridFrequency = selectedPowerGridFrequency,
                    onSelectedPowerGridFrequencyChanged = onSelectedPowerGridFrequencyChanged,
                    useColumn = useColumn,
                )
            }
        }

        // Because it is declared after the list, the scrollbar is drawn on top of the list's right
        // edge.
        InpScrollbarView(
            rememberAdapterScroll,
            modifier = Modifier
                .align(Alignment.CenterEnd),
            isVertical = true,
        )
    }
}

/**
 * Takes the current frequency and the layout flag, and reports taps only through the callback.
 */
@Composable
fun PowerGridSelectionItem(
    selectedPowerGridFrequency: UtilityFrequency,
    onSelectedPowerGridFrequencyChanged: (UtilityFrequency) -> Unit,
    useColumn: Boolean,
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.power_grid_frequency).toAnnotatedString(),
        useColumn = useColumn,
        icon = {
            Icon(
                imageVector = Icons.Outlined.ElectricBolt,
                contentDescription = null,
            )
        },
        supportPanel = {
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
            // Buttons follow the declaration order of UtilityFrequency.entries, so a new enum
            // constant appears here as a button with no change to this code.
            SettingsSingleChoiceSegmentedButtonsView(
                items = UtilityFrequency.entries,
                value = selectedPowerGridFrequency,
                getItemLabel = { utilityFrequency ->
                    if (utilityFrequency == UtilityFrequency.UNKNOWN) {
                        // UNKNOWN is labelled as the automatic option instead of going through
                        // displayText.
                        stringResource(Res.string.automatic)
                    } else {
                        utilityFrequency.displayText()
                    }
                },
                itemIsEnabled = { true },
                onSelectedItemChanged = onSelectedPowerGridFrequencyChanged,
            )
        }
        },
    )
}
