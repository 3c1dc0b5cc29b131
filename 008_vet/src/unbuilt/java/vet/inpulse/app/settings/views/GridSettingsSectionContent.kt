/*
 * Builds the grid settings section as two stacked SettingsSectionItemView rows inside the caller's
 * column, thickness first and contrast second. Each row wraps an item-content object that gets one
 * value, its change callback and the shared useColumnDelegate, so both rows switch layout
 * together. Nothing is stored here; changes flow out only through the two callbacks.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.contrast
import zalnenex.app.generated.resources.thickness
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.settings.data.GridContrast
import vet.inpulse.app.shared.settings.data.Thickness
import vet.inpulse.app.shared.utils.toAnnotatedString

internal class GridSettingsSectionContent(
    private val useColumnDelegate: State<Boolean>,
    private val gridThickness: Thickness.Grid,
    private val onGridThicknessChanged: (Thickness.Grid) -> Unit,
    private val gridContrast: GridContrast,
    private val onGridContrastChanged: (GridContrast) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The layout flag is read during composition, so a change to the State recomposes this row
        // and the contrast row below.
        SettingsSectionItemView(
            title = stringResource(Res.string.thickness).toAnnotatedString(),
            useColumn = useColumnDelegate.value,
        ) { contentPadding ->
            with(
                GridThicknessItemContent(
                    gridThickness = gridThickness,
                    onGridThicknessChanged = onGridThicknessChanged,
                    useColumnDelegate = useColumnDelegate,
                )
            ) {
                // with supplies the GridThicknessItemContent instance; the lambda's scope is the
                // receiver its invoke extends.
                invoke(contentPadding)
            }
        }

        // The title reuses the same contrast string resource as the background contrast section.
        SettingsSectionItemView(
            title = stringResource(Res.string.contrast).toAnnotatedString(),
            useColumn = useColumnDelegate.value,
        ) { contentPadding ->
            with(
                GridContrastItemContent(
                    gridContrast = gridContrast,
                    onGridContrastChanged = onGridContrastChanged,
                    useColumnDelegate = useColumnDelegate,
                )
            ) {
                // Same two-receiver call as above, this time on the GridContrastItemContent
                // instance.
                invoke(contentPadding)
            }
        }
    }
}
