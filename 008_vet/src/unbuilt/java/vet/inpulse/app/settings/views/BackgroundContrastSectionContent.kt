/*
 * Lays out the background contrast section as one SettingsSectionItemView titled with the
 * localized contrast string. Its content is a BackgroundContrastItemContent, built from this
 * class's value, its callback and the shared useColumnDelegate.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.contrast
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.settings.data.BackgroundContrast
import vet.inpulse.app.shared.utils.toAnnotatedString

internal class BackgroundContrastSectionContent(
    private val useColumnDelegate: State<Boolean>,
    private val backgroundContrast: BackgroundContrast,
    private val onBackgroundContrastChanged: (BackgroundContrast) -> Unit,
) {
    /**
     * A fresh item-content object is built each time the item lambda runs. It only carries the
     * passed values, so nothing is kept between compositions.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // useColumn and the item's own width rule read the same State, so the row layout and the
        // slider width stay consistent.
        SettingsSectionItemView(
            title = stringResource(Res.string.contrast).toAnnotatedString(),
            useColumn = useColumnDelegate.value,
        ) { contentPadding ->
            with(
                BackgroundContrastItemContent(
                    backgroundContrast = backgroundContrast,
                    onBackgroundContrastChanged = onBackgroundContrastChanged,
                    useColumnDelegate = useColumnDelegate
                )
            ) {
                // invoke is a member extension and needs two receivers: with supplies the
                // item-content instance, and the item lambda supplies the scope it extends.
                invoke(contentPadding)
            }
        }
    }
}
