/*
 * A singleton object that implements the composable function type with an empty body.
 */
package vet.inpulse.app.deviceConfig.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 何も描画しないトレイリングスロット。 */
object DeviceConfigViewSlot344 : @Composable (RowScope, Color) -> Unit {
    /**
     * Both parameters are ignored.
     */
    @Composable
    override fun invoke(rowScope: RowScope, color: Color) {
    }
}
