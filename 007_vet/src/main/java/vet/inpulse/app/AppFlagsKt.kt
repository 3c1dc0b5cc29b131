/*
 * Exposes AppFlags to Compose trees, falling back to default flags when no provider is present.
 */
package vet.inpulse.app

import androidx.compose.runtime.staticCompositionLocalOf

val LocalAppFlags = staticCompositionLocalOf { AppFlags() }
