package vet.inpulse.app.views

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

/**
 * Shared composable lambda used by InpulseApp.
 */
object `ComposableSingletons$InpulseAppKt` {

    /**
     * Animated content that renders nothing, whatever the boolean state.
     */
    internal val `lambda$1624428550`: @Composable AnimatedContentScope.(Boolean) -> Unit = { it ->
    }
}
