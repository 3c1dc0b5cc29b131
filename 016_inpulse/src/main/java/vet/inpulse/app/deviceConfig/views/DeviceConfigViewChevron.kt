/*
 * A singleton that implements the two-argument composable function type and draws a right chevron
 * tinted with the passed color.
 */
package vet.inpulse.app.deviceConfig.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 指定色で描画するトレイリングのシェブロンアイコン。 */
object DeviceConfigViewChevron : @Composable (RowScope, Color) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope, color: Color) {
        // A null content description marks the icon as decorative for accessibility, and rowScope
        // goes unused.
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = color)
    }
}
