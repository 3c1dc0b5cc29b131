/*
 * Lists five capnography sweep speeds as Dp values, with a composable label for each and a lookup
 * from a Dp back to its entry.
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

    /**
     * Each speed doubles the one before, from 8.dp up to 128.dp.
     */
    SPEED_1(speedValue = 8.dp),
    SPEED_2(speedValue = 16.dp),
    SPEED_3(speedValue = 32.dp),
    SPEED_4(speedValue = 64.dp),
    SPEED_5(speedValue = 128.dp);

    /**
     * Resolves a localized string, so it can only be read inside a composable.
     */
    val displayText: String
        @Composable
        get() = when (this) {
            SPEED_1 -> stringResource(Res.string.very_slow)
            SPEED_2 -> stringResource(Res.string.slow)
            SPEED_3 -> stringResource(Res.string.normal)
            SPEED_4 -> stringResource(Res.string.fast)
            SPEED_5 -> stringResource(Res.string.very_fast)
        }

    companion object {
        /**
         * SPEED_3 (32.dp) is what parse falls back to: 50.dp matches no entry and gives SPEED_3,
         * while 64.dp gives SPEED_4.
         */
        val default = SPEED_3

        // Falls back to the default speed when no entry matches
        fun parse(speedValue: Dp): CapnoSpeed =
            CapnoSpeed.entries.firstOrNull { it.speedValue == speedValue } ?: default
    }
}
