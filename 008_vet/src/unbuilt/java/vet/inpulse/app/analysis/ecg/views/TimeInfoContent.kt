/*
 * Shows exam timing as a centered column. A clock icon in the default color always appears, and
 * outside compact mode the duration text and an animated time label follow it. Typing the class as
 * an AnimatedContentScope lambda of a Boolean lets an instance serve directly as AnimatedContent
 * content, with the compact flag as the target state. The label itself is drawn by
 * TimeInfoLabelContent.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.clock
import zalnenex.app.generated.resources.clock_icon_description
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgTimeViewState

class TimeInfoContent(
    private val defaultColor: Color,
    private val timeViewState: EcgTimeViewState,
    private val timeText: String,
) : @Composable AnimatedContentScope.(isInCompactMode: Boolean) -> Unit {
    @Composable override fun AnimatedContentScope.invoke(isInCompactMode: Boolean) {
        Column(
            modifier = Modifier
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is larger in compact mode, where it is the column's only child. It shrinks
            // to 20.dp when the two text lines follow it.
            val iconSize = if (isInCompactMode) 24.dp else 20.dp

            // Clock icon, followed by duration and time text when not compact
            Icon(
                painter = painterResource(Res.drawable.clock),
                contentDescription = stringResource(Res.string.clock_icon_description),
                modifier = Modifier
                    .size(size = iconSize),
                tint = defaultColor
            )

            if (!isInCompactMode) {
                Text(
                    text = timeViewState.duration,
                    color = defaultColor,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The label only animates in once timeText is non-empty and animates out when it
                // becomes empty, so an empty string never leaves a blank line under the duration.
                AnimatedVisibility(
                    visible = timeText.isNotEmpty(),
                    content = TimeInfoLabelContent(timeText, defaultColor)
                )
            }
        }
    }
}
