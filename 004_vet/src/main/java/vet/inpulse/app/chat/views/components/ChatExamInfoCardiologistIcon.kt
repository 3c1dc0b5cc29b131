/*
 * Draws the generated cardiologist drawable as an icon whose size is fixed when the object is
 * built; the invoke operator lets callers write instance() inside a composable.
 */
package vet.inpulse.app.chat.views.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cardiologist
import org.jetbrains.compose.resources.painterResource

internal class ChatExamInfoCardiologistIcon(private val iconSize: Dp) {
    @Composable
    operator fun invoke() {
        // painterResource loads the drawable during composition, so invoke only works from a
        // composable context.
        Icon(
            painter = painterResource(Res.drawable.cardiologist),
            contentDescription = null,
            modifier = Modifier.size(iconSize)
        )
    }
}
