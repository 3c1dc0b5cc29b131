/*
 * Maps five speed levels to a trace width per step, doubling from 8.dp to 128.dp, and to a
 * localized label. parse turns a stored Dp back into an entry by exact equality. default names the
 * middle speed, which parse uses when nothing matches.
 */
package vet.inpulse.app.shared.acquisition.data

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.fast
import zalnenex.app.generated.resources.normal
import zalnenex.app.generated.resources.slow
import zalnenex.app.generated.resources.very_fast
import zalnenex.app.generated.resources.very_slow
import org.jetbrains.compose.resources.stringResource

enum class CapnoSpeed(val speedValue: Dp) {
    SPEED_1(8.dp),
    SPEED_2(16.dp),
    SPEED_3(32.dp),
    SPEED_4(64.dp),
    SPEED_5(128.dp)
    ;

    val displayText: String
        @Composable
        get() {
            val label = when (this) {
                SPEED_1 -> Res.string.very_slow
                SPEED_2 -> Res.string.slow
                SPEED_3 -> Res.string.normal
                SPEED_4 -> Res.string.fast
                SPEED_5 -> Res.string.very_fast
            }
            // stringResource is itself composable, which is why this getter carries @Composable
            // and can only be read during composition.
            return stringResource(label)
        }

    companion object {
        /**
         * Declared with a getter, so it returns SPEED_3 (32.dp) on every read. parse(40.dp), for
         * example, matches no entry and falls back to it.
         */
        val default: CapnoSpeed
            get() = SPEED_3

        // Falls back to the default speed when no entry matches the given value.
        fun parse(speedValue: Dp): CapnoSpeed =
            entries.find { it.speedValue == speedValue } ?: default
    }
}
