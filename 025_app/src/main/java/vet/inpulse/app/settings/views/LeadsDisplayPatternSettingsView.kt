/*
 * Shows a settings section where the user picks one of two lead display orders: the standard
 * sequence or the Cabrera sequence, which puts -aVR between DI and DII. The choice is not stored
 * here. The current value arrives as useCabreraSystem, and taps are passed to
 * onUseCabreraSystemChanged, so the caller must feed the new flag back for the selection to
 * change. BoxWithConstraints measures the width, which decides whether the section lays out as a
 * column. A one-item LazyColumn and an overlaid scrollbar share one list state.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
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
import zalnenex.app.generated.resources.leads_display_pattern
import zalnenex.app.generated.resources.leads_display_pattern_option_1
import zalnenex.app.generated.resources.leads_display_pattern_option_2
import zalnenex.app.generated.resources.leads_display_pattern_support_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SegmentedTextButtonView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

@Composable
fun LeadsDisplayPatternSettingsView(
    modifier: Modifier,
    useCabreraSystem: Boolean,
    onUseCabreraSystemChanged: (Boolean) -> Unit,
) {
    // Narrow layouts stack the section content in a column
    var viewWidth by remember { mutableStateOf(0.dp) }
    // The remember key rebuilds the derived state on every width change. With the 550dp cutoff, a
    // width of 400dp gives true (column layout), and 600dp gives false.
    val useColumn by remember(viewWidth) { derivedStateOf { viewWidth < 550.dp } }

    val listState = rememberLazyListState()
    // The adapter is built on the same listState as the LazyColumn, so the scrollbar follows and
    // drives that list's scroll position.
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(listState)

    BoxWithConstraints(modifier = modifier) {
        // maxWidth is written into state during composition on each pass, which keeps useColumn in
        // step with the space the parent actually gives.
        viewWidth = maxWidth

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
        ) {
            // The single section sits inside a lazy list so it can scroll when the screen is
            // shorter than its content.
            item {
                // The support panel puts the lead order for the current flag into the support text
                // as a format argument, so the text follows the selection.
                SettingsSectionItemView(
                    title = stringResource(Res.string.leads_display_pattern)
                        .toAnnotatedString(),
                    useColumn = useColumn,
                    icon = {
                        Icon(Icons.AutoMirrored.Outlined.List, contentDescription = null)
                    },
                    supportPanel = {
                        val leadsDisplayPattern = if (useCabreraSystem) {
                            "aVL, DI, -aVR, DII, aVF, DIII, V1-V6"
                        } else {
                            "DI, DII, DIII, aVR, aVL, aVF, V1-V6"
                        }

                        SettingsItemDescriptionView(
                            stringResource(Res.string.leads_display_pattern_support_text, leadsDisplayPattern),
                            Modifier
                                .fillMaxWidth()
                                .padding(start = 32.dp, bottom = 4.dp),
                        )
                    },
                    content = { paddingValues ->
                        SingleChoiceSegmentedButtonRow(Modifier.padding(paddingValues)) {
                            // The first option is selected when the flag is false. Index 0 of 2
                            // gives it the leading segment shape.
                            SegmentedTextButtonView(
                                label = {
                                    Text(stringResource(Res.string.leads_display_pattern_option_1))
                                },
                                selected = !useCabreraSystem,
                                shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                            ) {
                                // This only reports false upward and changes no local state.
                                onUseCabreraSystemChanged(false)
                            }

                            SegmentedTextButtonView(
                                label = {
                                    Text(stringResource(Res.string.leads_display_pattern_option_2))
                                },
                                selected = useCabreraSystem,
                                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                            ) {
                                onUseCabreraSystemChanged(true)
                            }
                        }
                    },
                )
            }
        }

        // Declared after the LazyColumn, the scrollbar is drawn on top of it, vertically centred
        // against the right edge.
        InpScrollbarView(
            adapter = scrollbarAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }
}
