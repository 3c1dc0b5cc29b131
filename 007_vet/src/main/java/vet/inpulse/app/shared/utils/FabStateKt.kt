/*
 * Lets composables read a shared FabState; reads without a provider get null.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.runtime.staticCompositionLocalOf

val LocalFabState = staticCompositionLocalOf<FabState?> { null }
