/*
 * Draws one button of an analysis bar as a clickable, clipped, centered column whose content
 * depends on a progress flag: a spinner with an in-progress title, or a badged icon with the
 * regular title. The private data class holds all settings and callbacks, and its composable
 * member reads them when it runs. Every element takes its tint from the colorAnimate state, so
 * each change of that state's value recolors the spinner, icon and text together.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

private data class AnalysisBarButtonContent(
    private val modifier: Modifier,
    private val buttonShape: Shape,
    private val onClick: () -> Unit,
    private val showTitle: Boolean,
    private val colorAnimate: State<Color>,
    private val inProgressTitle: String,
    private val titleStyle: TextStyle,
    private val badge: @Composable BoxScope.() -> Unit,
    private val icon: @Composable (Color) -> Unit,
    private val title: String,
) {
    @Composable
    fun AnimatedContentScope.AnalysisBarButtonContent(showProgressIndicator: Boolean) {
        // Both branches share the same clip, click handler and alignment, so a tap works the same
        // while progress is shown; only the inner content differs.
        if (showProgressIndicator)
            Column(
                modifier
                    .clip(buttonShape)
                    .clickable(onClick = onClick),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // With no progress value given, the 24 dp spinner is indeterminate.
                CircularProgressIndicator(Modifier.size(24.dp), color = colorAnimate.value)
                AnimatedVisibility(visible = showTitle) {
                    Text(inProgressTitle, style = titleStyle, color = colorAnimate.value)
                }
            }
        else
            Column(
                modifier
                    .clip(buttonShape)
                    .clickable(onClick = onClick),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The current color is passed to the icon lambda so the caller tints it, and
                // BadgedBox draws the badge slot over the icon.
                BadgedBox(badge) { icon(colorAnimate.value) }
                AnimatedVisibility(visible = showTitle) {
                    Text(title, style = titleStyle, color = colorAnimate.value)
                }
            }
    }
}
