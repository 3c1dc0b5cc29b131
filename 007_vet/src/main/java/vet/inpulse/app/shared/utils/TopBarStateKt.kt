/*
 * Shares one TopBarState down the composition tree.
 */
@file:JvmName("TopBarStateKt")

package vet.inpulse.app.shared.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Defaults to null, so a read outside a provider gets no state.
 */
val LocalTopBarState = staticCompositionLocalOf<TopBarState?> { null }


@Composable
fun rememberTopBarState(): TopBarState {
    // remember keeps the same instance across recompositions.
    return remember { TopBarState() }
}
