/*
 * A singleton object that implements the two-argument composable function type directly.
 */
package vet.inpulse.app.deviceConfig.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** DeviceConfigurationField 用の、何も描画しないトレイリングスロット。 */
object DeviceConfigFieldSlot214 : @Composable (RowScope, Color) -> Unit {
    /**
     * Both arguments are ignored, so the call emits no UI content.
     */
    @Composable
    override fun invoke(rowScope: RowScope, color: Color) {
    }
}
