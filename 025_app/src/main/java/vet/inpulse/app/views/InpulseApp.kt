/*
 * Builds the app's root composable. It pulls preferences, logging, analytics, strings and PPG
 * calibration from Koin, turns preference flows into theme, locale, flags and a rendering backend,
 * and publishes them to the tree through composition locals. The window manager's content is then
 * drawn inside the theme. Locale changes go to the shared default, the strings repository and the
 * caller's callback each time the preference emits a new value. PPG parameters sync in the
 * background, retrying every minute until one attempt succeeds, and logging runs for as long as
 * this composable stays in composition.
 */
package vet.inpulse.app.views

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import coil3.ImageLoader
import coil3.compose.LocalPlatformContext
import java.util.Locale
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.koin.compose.koinInject
import vet.inpulse.analytics.Analytics
import vet.inpulse.app.AppFlags
import vet.inpulse.app.DummyLocale
import vet.inpulse.app.LocalAppFlags
import vet.inpulse.app.LocalCalendarLocale
import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.appLogModule
import vet.inpulse.app.analytics.LocalAnalytics
import vet.inpulse.app.logs.viewModels.LogViewModel
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.shared.window.WindowManagerContent
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.app.util.EnsureNotificationPermission
import vet.inpulse.core.acquisition.modules.implementations.ppg.calibration.PpgParametersProvider
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.krafiks.LocalKrafiksRenderingBackend

private val logger = appLogModule.getLogger("InpulseApp")

@Composable
fun <T> T.InpulseApp(
    windowManager: WindowManager,
    calendarLocale: Locale,
    onLocaleChanged: (vet.inpulse.shared.models.Locale) -> Unit = {},
    extraContent: @Composable T.(darkMode: Boolean) -> Unit = @Composable {}
) {
    val preferencesVM: AppPreferences = koinInject()
    val logsViewModel: LogViewModel = koinInject()
    val analytics: Analytics = koinInject()
    val stringsRepository: StringsRepository = koinInject()
    val ppgParametersProvider: PpgParametersProvider = koinInject()

    val locale by preferencesVM.locale.collectAsState()
    // Keyed on locale, so the effect is cancelled and relaunched for each new value; the shared
    // default is set first, then the repository and the callback follow in that order.
    LaunchedEffect(locale) {
        vet.inpulse.shared.models.Locale.default = locale

        stringsRepository.changeLocale(locale)
        onLocaleChanged(locale)
    }

    // The Unit key runs this once when the composable enters composition; break ends the loop
    // after the first success, a failure waits one minute before the next try, and leaving
    // composition stops the loop.
    LaunchedEffect(Unit) {
        while (isActive) {
            try {
                ppgParametersProvider.synchronize()
                logger.i { "PPG parameters synchronized successfully" }
                break
            } catch (e: Exception) {
                logger.w(e) { "Failed to synchronize PPG parameters. Retrying later..." }
                delay(1.minutes)
            }
        }
    }

    val themeMode by preferencesVM.mainThemeMode.collectAsState()
    val systemIsDarkTheme = isSystemInDarkTheme()
    // The remember keys rebuild the derived value when either the theme mode or the system setting
    // changes; for example SYSTEM with a dark system gives true, while LIGHT gives false whatever
    // the system reports.
    val darkMode by remember(themeMode, systemIsDarkTheme) {
        derivedStateOf {
            when (themeMode) {
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
                ThemeMode.SYSTEM -> systemIsDarkTheme
            }
        }
    }

    val imageContext = LocalPlatformContext.current
    val imageLoader = remember(imageContext) {
        ImageLoader.Builder(imageContext).build()
    }

    val experimentalMode by preferencesVM.experimentalModeEnabled.collectAsState()
    // A new AppFlags is built only when the experimental preference changes, so the provided value
    // stays the same object across recompositions.
    val appFlags = remember(experimentalMode) { AppFlags(experimentalMode) }

    val api by preferencesVM.selectedGraphicsApi.collectAsState()
    val renderingBackend = remember(api) { api.toRenderingBackend() }

    // The constant key means logging starts once on entry and stops only when InpulseApp leaves
    // composition.
    DisposableEffect("LogViewModel") {
        logsViewModel.startLogging()

        onDispose {
            logsViewModel.stopLogging()
        }
    }

    CompositionLocalProvider(
        LocalWindowManager provides windowManager,
        LocalCalendarLocale provides calendarLocale,
        LocalImageLoader provides imageLoader,
        DummyLocale provides locale,
        LocalAppFlags provides appFlags,
        LocalAnalytics provides analytics,
        LocalKrafiksRenderingBackend provides renderingBackend
    ) {
        // extraContent is drawn before the window manager content, and both sit inside the same
        // theme.
        AppTheme(darkMode) {
            extraContent(darkMode)
            WindowManagerContent(windowManager)
            EnsureNotificationPermission()
        }
    }
}
