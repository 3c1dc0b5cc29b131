/*
 * Renders one log-level filter chip per staggered-grid cell. The index picks a LogLevel from
 * items, which gets a label, a LogStyle color and a selected state from comparing it with the
 * current threshold value. Tapping reports the level back with key through onLogLevelChange.
 */
package vet.inpulse.app.logs.views

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.shared.log.LogLevel

internal class LogLevelItemContent(
    private val items: List<Any>,
    private val value: LogLevel,
    private val colors: LogStyle,
    private val onLogLevelChange: (String, LogLevel) -> Unit,
    private val key: String,
) : @Composable LazyStaggeredGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyStaggeredGridItemScope,
        it: Int
    ) {
        val level = items[it]
        // The cast throws ClassCastException if the item at this index is not a LogLevel.
        val logLevel = level as LogLevel

        val name = when (logLevel) {
            LogLevel.TRACE -> "Trace"
            LogLevel.VERBOSE -> "Verbose"
            LogLevel.DEBUG -> "Debug"
            LogLevel.INFO -> "Info"
            LogLevel.WARNING -> "Warning"
            LogLevel.ERROR -> "Error"
        }
        // Enum comparison follows declaration order, so every level declared at or after value
        // shows as selected, while earlier ones do not.
        val selected = value <= logLevel
        val selectedColor = colors.colorForLevel(logLevel)
        val border =
            BorderStroke(
                1.dp,
                if (value <= logLevel) colors.colorForLevel(logLevel) else MaterialTheme.colorScheme.surfaceVariant
            )

        // Remembering the lambda keeps onClick the same object across recompositions until the
        // callback, key or level changes.
        val onClick = remember(onLogLevelChange, key, logLevel) {
            { onLogLevelChange(key, logLevel) }
        }

        // The text color uses the same selection test as the border, so both switch together.
        InpFilterChipView(
            content = {
                Text(
                    text = name,
                    modifier = Modifier.fillMaxWidth(),
                    color = if (value <= logLevel) colors.onColorForLevel(logLevel) else MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                )
            },
            selected = selected,
            border = border,
            color = selectedColor,
            height = 26.dp,
            onClick = onClick,
        )
    }

}
