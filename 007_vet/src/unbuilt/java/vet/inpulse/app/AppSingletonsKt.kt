/*
 * Declares app-wide log modules and Compose composition locals for image loading, calendar locale,
 * window control, window size class and drawer state.
 */
package vet.inpulse.app

import androidx.compose.material3.DrawerState
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import coil3.ImageLoader
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LoggerModule
import vet.inpulse.shared.models.Locale

//region LOGGING
val appLogModule = InpulseLogger.register("Application")
val analysisLogModule = InpulseLogger.register("EcgAnalysis")
//endregion

val LocalImageLoader = staticCompositionLocalOf<ImageLoader?> { null }
/**
 * A null default means reading this outside a provider yields null, so readers must handle
 * absence.
 */
val LocalCalendarLocale = staticCompositionLocalOf<java.util.Locale?> { null }
/**
 * Uses compositionLocalOf rather than the static form, so changing the provided controller
 * recomposes only the readers.
 */
val LocalWindowController = compositionLocalOf<WindowController?> { null }

/**
 * Unlike the other locals, this one falls back to Locale.default instead of null.
 */
val DummyLocale = staticCompositionLocalOf<Locale> { Locale.default }

val LocalWindowSizeClass = staticCompositionLocalOf<WindowSizeClass?> { null }

val LocalDrawerState = staticCompositionLocalOf<DrawerState?> { null }
