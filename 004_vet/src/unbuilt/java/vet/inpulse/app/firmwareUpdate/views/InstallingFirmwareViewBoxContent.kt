/*
 * Shows firmware installation progress and chooses a wide or compact layout based on the width
 * available in the box. invoke first copies the box's maxWidth into the caller's textsFieldsWidth
 * state. Inside the captured column scope, it then shows exactly one of two animated sections,
 * passing both the same progress and byte figures.
 */
package vet.inpulse.app.firmwareUpdate.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class InstallingFirmwareViewBoxContent(
    private val columnScope: ColumnScope,
    private val textsFieldsWidth: MutableState<Dp>,
    private val progress: Float,
    private val writeSpeed: Long,
    private val totalBytes: Long,
    private val writtenBytes: Long,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // This is stored before the 350dp check reads it, so the check uses this box's current
        // width.
        textsFieldsWidth.value = with(boxScope) { maxWidth }
        with(columnScope) {
            // Switches between the wide and the compact layout at 350dp of available width.
            val large = textsFieldsWidth.value >= 350.dp
            AnimatedVisibility(large) {
                InstallingFirmwareViewProgressContent(
                    progress = progress,
                    writeSpeed = writeSpeed,
                    totalBytes = totalBytes,
                    writtenBytes = writtenBytes
                )
            }
            // The two flags are complements, so one section animates out as the other animates in;
            // for example, at 320dp only the compact content shows.
            AnimatedVisibility(!large) {
                InstallingFirmwareViewCompactContent(
                    progress = progress,
                    writeSpeed = writeSpeed,
                    totalBytes = totalBytes,
                    writtenBytes = writtenBytes
                )
            }
        }
    }
}
