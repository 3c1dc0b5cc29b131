/*
 * Defines five speed steps whose Dp values double from one step to the next (8 to 128), each with
 * a localized label, plus a lookup from a Dp back to its step.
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
    SPEED_5(128.dp);

    val displayText: String
        /**
         * The getter is Composable because stringResource resolves strings from the current
         * composition, so the label can only be read inside composition.
         */
        @Composable
        @JvmName("getDisplayText")
        get() = when (this) {
            SPEED_1 -> stringResource(Res.string.very_slow)
            SPEED_2 -> stringResource(Res.string.slow)
            SPEED_3 -> stringResource(Res.string.normal)
            SPEED_4 -> stringResource(Res.string.fast)
            SPEED_5 -> stringResource(Res.string.very_fast)
        }

    companion object {
        val Default: CapnoSpeed = SPEED_3
        fun parse(f: Dp): CapnoSpeed {
            // Matching is exact Dp equality, so any other value, such as 20.dp, falls back to
            // Default, which is SPEED_3 at 32.dp.
            return entries.firstOrNull { it.speedValue == f } ?: Default
        }
    }
}
