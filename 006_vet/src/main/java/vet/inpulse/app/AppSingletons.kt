/*
 * Registers two named logger modules and declares the composition locals through which screens
 * read shared UI objects. Each local falls back to null, zero or a default locale when no ancestor
 * provides a value.
 */
package vet.inpulse.app

import androidx.compose.material3.DrawerState
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import coil3.ImageLoader
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LoggerModule
import vet.inpulse.shared.models.Locale

/**
 * Top-level vals are initialized once, when this file's class is first loaded, so each module is
 * registered a single time.
 */
val appLogModule: LoggerModule = InpulseLogger.register("Application")
val analysisLogModule: LoggerModule = InpulseLogger.register("EcgAnalysis")

val LocalImageLoader: ProvidableCompositionLocal<ImageLoader?> = staticCompositionLocalOf<ImageLoader?> { null }
val LocalCalendarLocale: ProvidableCompositionLocal<java.util.Locale?> = staticCompositionLocalOf<java.util.Locale?> { null }

/**
 * Uses compositionLocalOf, not the static variant, so a new value recomposes only the composables
 * that read it; the static locals recompose the whole provided subtree instead.
 */
val LocalWindowController: ProvidableCompositionLocal<WindowController?> = compositionLocalOf<WindowController?> { null }

val DummyLocale: ProvidableCompositionLocal<Locale> = staticCompositionLocalOf { Locale.default }
val LocalWindowSizeClass: ProvidableCompositionLocal<WindowSizeClass?> = staticCompositionLocalOf<WindowSizeClass?> { null }
val LocalDrawerState: ProvidableCompositionLocal<DrawerState?> = staticCompositionLocalOf<DrawerState?> { null }
/**
 * Reads 0 when nothing provides a count; like the window controller, only readers recompose when
 * it changes.
 */
val LocalUnseenNotificationCount: ProvidableCompositionLocal<Int> = compositionLocalOf { 0 }
