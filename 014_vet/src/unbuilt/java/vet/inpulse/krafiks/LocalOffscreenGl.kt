/*
 * Shares one offscreen GL context across a subtree of composables. OffscreenGlScope creates the
 * context once, publishes it through LocalOffscreenGl, and destroys it when the scope leaves
 * composition.
 */
package vet.inpulse.krafiks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Null outside any OffscreenGlScope, so readers must handle a missing context.
 */
public val LocalOffscreenGl: ProvidableCompositionLocal<OffscreenGl?> = staticCompositionLocalOf<OffscreenGl?> { null }

/**
 * Scope on which krafiks composables can be used
 */
@Composable
public fun OffscreenGlScope(debugContext: Boolean = false, multisamples: Int = 8, content: @Composable () -> Unit) {
    // Because of remember, later changes to debugContext or multisamples do not rebuild the
    // context.
    val offscreenGl = remember {  OffscreenGl(debugContext, multisamples) }
    // With a constant key, onDispose runs only when the scope leaves composition.
    DisposableEffect("gl") {
        onDispose {
            offscreenGl.destroy()
        }
    }
    CompositionLocalProvider(LocalOffscreenGl provides offscreenGl) {
        content()
    }
}
