/*
 * Compose helpers that size content by window width class, convert Dp to pixels through a Density,
 * and drop repeat clicks that come too soon. The debounced click keeps its last accepted time in
 * remembered state, so the interval holds across recompositions.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.utils.nowUtc

/**
 * Dialogs get half the width on Expanded and 0.8 on Medium or Compact; other content gets 0.4 on
 * Expanded and the full width otherwise.
 */
fun Modifier.fillMaxWidth(windowWidthSizeClass: WindowWidthSizeClass, forDialog: Boolean = false): Modifier {
    return when (windowWidthSizeClass) {
        WindowWidthSizeClass.Expanded -> {
            if (forDialog) {
                this.fillMaxWidth(0.5f)
            } else {
                this.fillMaxWidth(0.4f)
            }
        }

        WindowWidthSizeClass.Medium -> {
            if (forDialog) {
                this.fillMaxWidth(0.8f)
            } else {
                this.fillMaxWidth(1.0f)
            }
        }

        WindowWidthSizeClass.Compact -> {
            if (forDialog) {
                this.fillMaxWidth(0.8f)
            } else {
                this.fillMaxWidth(1.0f)
            }
        }

        else -> {
            this.fillMaxWidth(1.0f)
        }
    }
}

fun Dp.px(density: Density): Float {
    return with(density) { this@px.toPx() }
}

fun Modifier.debouncedClickable(
    enabled: Boolean = true,
    debounceMs: Long = 1000L,
    onClick: () -> Unit
): Modifier = composed {
    var lastClickTime by remember { mutableLongStateOf(0L) }
    // Rebuilt only when debounceMs or onClick changes. With 1000, clicks at t and t+400 run
    // onClick once, and the next accepted click needs t+1000 or later.
    val debouncedClick = remember(debounceMs, onClick) {
        {
            val currentTime = nowUtc()
            if (currentTime - lastClickTime >= debounceMs) {
                lastClickTime = currentTime
                onClick()
            }
        }
    }
    this.clickable(
        enabled = enabled,
        onClick = debouncedClick
    )
}
