/*
 * Implements the two-argument composable function type as one shared object instance.
 */
package vet.inpulse.app.deviceConfig.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** DeviceConfigurationField 用の、何も描画しないトレイリングスロット。 */
object DeviceConfigFieldSlot223 : @Composable (RowScope, Color) -> Unit {
    /**
     * The row scope and color go unused, and nothing is emitted.
     */
    @Composable
    override fun invoke(rowScope: RowScope, color: Color) {
    }
}
