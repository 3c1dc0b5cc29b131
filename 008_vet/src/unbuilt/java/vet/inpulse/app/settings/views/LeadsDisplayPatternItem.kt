/*
 * Renders one lazy-list settings row for choosing between the default lead order and the Cabrera
 * order. The class is itself a composable lambda over LazyItemScope, so it can serve directly as a
 * list item body. The choice arrives as a plain Boolean and changes leave only through the
 * callback, so the caller owns the state and must supply the new value. The description text names
 * the lead sequence of whichever system is selected.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.leads_display_pattern
import zalnenex.app.generated.resources.leads_display_pattern_support_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.SegmentedTextButtonView

/**
 * useColumn is held as State and read during composition, so a change to it recomposes this item.
 * useCabreraSystem is fixed when the object is built, so showing a new choice needs a new
 * instance.
 */
class LeadsDisplayPatternItem(
    private val useColumn: State<Boolean>,
    private val useCabreraSystem: Boolean,
    private val onUseCabreraSystemChanged: (Boolean) -> Unit
) : @Composable LazyItemScope.() -> Unit {

    /**
     * Overriding the function type's invoke lets an instance go anywhere a LazyItemScope
     * composable lambda is expected.
     */
    @Composable
    override fun invoke(
        scope: LazyItemScope
    ) {
        SettingsSectionItemView(
            title = stringResource(Res.string.leads_display_pattern).toAnnotatedString(),
            useColumn = useColumn.value,
            icon = {
                Icon(
                    painter = LeadsDisplayPattern.icon(),
                    contentDescription = null
                )
            },
            description = {
                // Lead order of the currently selected system, shown in the support text
                val selectedPattern = if (useCabreraSystem) "aVL, DI, -aVR, DII, aVF, DIII, V1-V6"
                else "DI, DII, DIII, aVR, aVL, aVF, V1-V6"
                SettingsItemDescriptionView(
                    stringResource(Res.string.leads_display_pattern_support_text, selectedPattern),
                    Modifier.fillMaxWidth().padding(start = 32.dp, bottom = 4.dp)
                )
            },
            content = { paddingValues ->
                SingleChoiceSegmentedButtonRow(
                    modifier = Modifier.padding(paddingValues),
                ) {
                    // Index 0 of 2 gives the leading segment shape. A click reports false even
                    // when this segment is already selected, so the callback may receive the
                    // current value.
                    SegmentedTextButtonView(
                        softText = { Text(SystemDefault.title()) },
                        isSelected = !useCabreraSystem,
                        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                        onClick = { onUseCabreraSystemChanged(false) }
                    )

                    // Index 1 gives the trailing shape. Its isSelected is the complement of the
                    // first segment's, so exactly one segment is marked at any time.
                    SegmentedTextButtonView(
                        softText = { Text(Cabrera.title()) },
                        isSelected = useCabreraSystem,
                        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                        onClick = { onUseCabreraSystemChanged(true) }
                    )
                }
            }
        )
    }
}
