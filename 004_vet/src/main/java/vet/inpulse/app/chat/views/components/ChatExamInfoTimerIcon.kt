/*
 * Draws the Material filled Timer icon at a size fixed per instance; calling the instance inside a
 * composable emits it.
 */
package vet.inpulse.app.chat.views.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

internal class ChatExamInfoTimerIcon(private val iconSize: Dp) {
    @Composable
    operator fun invoke() {
        // A null contentDescription marks the icon as decorative for accessibility services.
        Icon(
            imageVector = Icons.Default.Timer,
            contentDescription = null,
            modifier = Modifier.size(iconSize)
        )
    }
}
