/*
 * Compose Modifier helpers that pick a width fraction from the window width size class, convert Dp
 * to pixels, and wrap clicks so that ones too close together are ignored. The debounce keeps the
 * last accepted click time in remembered state, so that time survives recomposition. The wrapping
 * lambda is rebuilt only when debounceMs or onClick changes.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import vet.inpulse.app.shared.utils.nowUtc

fun Modifier.fillMaxWidth(
    windowWidthSizeClass: WindowWidthSizeClass,
    forDialog: Boolean = false
): Modifier = this.fillMaxWidth(
    when (windowWidthSizeClass) {
        WindowWidthSizeClass.Compact -> if (forDialog) 0.80f else 1.00f
        WindowWidthSizeClass.Medium -> if (forDialog) 0.80f else 1.00f
        // Expanded windows make dialogs wider (0.50) than plain content (0.40), while Compact and
        // Medium give dialogs 0.80 and everything else full width.
        WindowWidthSizeClass.Expanded -> if (forDialog) 0.50f else 0.40f
        else -> 1.00f // Fallback for any other size class
    },
)

fun Dp.px(density: Density): Float = with(density) { this@px.toPx() }

fun Modifier.debouncedClickable(
    enabled: Boolean = true,
    debounceMs: Long = 1000,
    onClick: () -> Unit
): Modifier = composed {

    // The time starts at 0, so the first click passes whenever nowUtc() is at least debounceMs.
    val lastClickTime = remember { mutableLongStateOf(0L) }
    // Ignores clicks arriving less than debounceMs after the last accepted one
    val onClick = remember(debounceMs, onClick) {
        return@remember {
            val currentTime = nowUtc()
            // Dropped clicks do not move the window. With debounceMs 1000 and an accepted click at
            // 1000, a click at 1999 is ignored and one at 2000 is accepted.
            if (currentTime - lastClickTime.longValue >= debounceMs) {
                lastClickTime.longValue = currentTime
                onClick()
            }
        }
    }

    clickable(enabled = enabled, onClick = onClick)
}
