/*
 * Declares a composable that takes a log line's text, level, keyword, modifier and text style; its
 * body draws nothing.
 */
package vet.inpulse.app.logs.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import vet.inpulse.shared.log.LogLevel

@Composable
fun LogItemView(
    text: String,
    level: LogLevel,
    keyword: String,
    modifier: Modifier = Modifier,
    textStyle: TextStyle,
) {
}
