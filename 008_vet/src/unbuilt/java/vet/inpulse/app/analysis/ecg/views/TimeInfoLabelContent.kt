/*
 * Draws the time label in labelSmall with the given color. As an AnimatedVisibilityScope lambda
 * object, an instance can be passed straight to AnimatedVisibility as its content, as
 * TimeInfoContent does.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class TimeInfoLabelContent(
    private val timeText: String,
    private val defaultColor: Color,
) : @Composable AnimatedVisibilityScope.() -> Unit {

    @Composable override fun AnimatedVisibilityScope.invoke() {
        Text(
            text = timeText,
            color = defaultColor,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
