/*
 * Builds the thickness section of the settings screen: a SettingsSectionItemView titled with the
 * localized thickness string, with a ChartThicknessItem as its content.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.thickness
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.settings.data.Thickness
import vet.inpulse.app.shared.utils.toAnnotatedString

internal class ChartThicknessSection(
    private val useColumn: State<Boolean>,
    private val chartThickness: Thickness.Chart,
    private val onChartThicknessChanged: (Thickness.Chart) -> Unit,
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) = with(scope) {
        // The section view gets a plain Boolean snapshot of useColumn, while the item gets the
        // State itself and reads it when it is invoked. A new ChartThicknessItem is created each
        // time this section recomposes.
        SettingsSectionItemView(
            title = stringResource(Res.string.thickness).toAnnotatedString(),
            useColumn = this@ChartThicknessSection.useColumn.value,
            itemContent = ChartThicknessItem(
                chartThickness = chartThickness,
                onChartThicknessChanged = onChartThicknessChanged,
                useColumn = useColumn,
            ),
        )
    }
}
