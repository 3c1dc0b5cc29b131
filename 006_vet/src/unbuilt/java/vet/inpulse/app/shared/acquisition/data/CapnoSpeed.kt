/*
 * Lists five capnography sweep speeds, each a Dp width that doubles from 8.dp to 128.dp. Each
 * entry has a localized label, and parse maps a stored Dp back to an entry, falling back to a
 * default.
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

enum class CapnoSpeed(val speedValue : Dp) {
    SPEED_1(8.dp),
    SPEED_2(16.dp),
    SPEED_3(32.dp),
    SPEED_4(64.dp),
    SPEED_5(128.dp);

    @Composable
    fun getDisplayText(): String {
        return when(this){
            SPEED_1 -> { stringResource(Res.string.very_slow) }
            SPEED_2 -> { stringResource(Res.string.slow) }
            SPEED_3 -> { stringResource(Res.string.normal) }
            SPEED_4 -> { stringResource(Res.string.fast) }
            SPEED_5 -> { stringResource(Res.string.very_fast) }
        }
    }

    companion object {
        val default = SPEED_3
        /**
         * Matches by exact Dp equality. For example, 64.dp gives SPEED_4, while an unlisted 20.dp
         * falls back to default SPEED_3 (32.dp), so the result is never null.
         */
        fun parse(speedValue : Dp): CapnoSpeed
        {
            return CapnoSpeed.entries.firstOrNull { it.speedValue == speedValue } ?:
            CapnoSpeed.default
        }
    }
}
