/*
 * Shows the FPS section as one SettingsSectionItemView titled with the localized show_fps string.
 * Its content is an FpsItemContent holding the current flag and the change callback.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.show_fps
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.toAnnotatedString

internal class FpsSectionContent(
    private val showFps: Boolean,
    private val onShowFpsChanged: (Boolean) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // useColumn is fixed at false because a switch sits beside its headline in every layout.
        SettingsSectionItemView(
            title = stringResource(Res.string.show_fps).toAnnotatedString(),
            useColumn = false,
        ) { contentPadding ->
            with(
                FpsItemContent(
                    showFps = showFps,
                    onShowFpsChanged = onShowFpsChanged,
                )
            ) {
                // with provides the FpsItemContent instance, so the scope-extension invoke
                // resolves against the item lambda's scope and receives its padding.
                invoke(contentPadding)
            }
        }
    }
}
