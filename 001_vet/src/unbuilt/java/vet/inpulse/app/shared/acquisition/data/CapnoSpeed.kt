/*
 * Defines five capnography speeds as Dp values, each double the one before, from 8 to 128, and
 * gives each a localized Compose label. The companion object turns a Dp value back into a speed
 * and falls back to the middle speed when no entry matches.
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

/**
 * Enum class representing the speed of capnography, given in Dp.
 **/
enum class CapnoSpeed(val speedValue: Dp) {
    SPEED_1(8.dp),
    SPEED_2(16.dp),
    SPEED_3(32.dp),
    SPEED_4(64.dp),
    SPEED_5(128.dp);

    val displayText: String
        /**
         * Can only be read inside a composable, because stringResource needs the composition.
         */
        @Composable get() = when (this) {
            SPEED_1 -> stringResource(Res.string.very_slow)
            SPEED_2 -> stringResource(Res.string.slow)
            SPEED_3 -> stringResource(Res.string.normal)
            SPEED_4 -> stringResource(Res.string.fast)
            SPEED_5 -> stringResource(Res.string.very_fast)
        }

    companion object {
        val default = SPEED_3

        /**
         * Matches by exact Dp equality, so 20.dp matches no entry and yields SPEED_3.
         */
        fun parse(f: Dp) =
            entries.find { it.speedValue == f } ?: default
    }
}
