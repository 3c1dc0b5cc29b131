/*
 * Starts a desktop Compose application for UI tests with the app's dependency graph, theme and
 * composition locals in place, then hands control to the test's content. testApplication sets a
 * default locale, sends logs to stdout through a filter, starts Koin with the app modules plus an
 * optional extra module, disables analytics and runs an extra setup step before anything is
 * composed. A background collector keeps the process locale and the strings repository in step
 * with the preferred locale, while the composition reads the same flow. testThemeApplication
 * builds on it and forces a fixed light or dark theme around the content.
 */
package test.ui.utils

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

import coil3.ImageLoader
import coil3.compose.LocalPlatformContext

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okio.FileSystem

import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.dsl.module

import vet.inpulse.analytics.Analytics
import vet.inpulse.app.applicationModules
import vet.inpulse.app.desktopKoinModule
import vet.inpulse.app.DummyLocale
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.LocalCalendarLocale
import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.window.DesktopWindowManager
import vet.inpulse.app.shared.window.WindowManagerContent
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LogLevel
import vet.inpulse.shared.log.LoggerFilter
import vet.inpulse.shared.log.addStdoutOutput
import vet.inpulse.shared.models.Locale
import vet.inpulse.test.defaultTestSettings

private val testLogModule = InpulseLogger.register(
    "test", LogLevel.VERBOSE
)
private val testLogger = testLogModule.getLogger(
    "TEST"
)

/**
 * Logs at WARNING unless another level is given, through the logger registered as "test" at
 * VERBOSE.
 */
internal fun log(
    msg: String,
    error: Throwable? = null,
    level: LogLevel = LogLevel.WARNING,
) = testLogger.log(level = level, error = error) { msg }

@OptIn(ExperimentalStdlibApi::class)
fun testApplication(
    openWindow: Boolean = true,
    appSettings: InpulseSettings = defaultTestSettings(fileSystem = FileSystem.SYSTEM),
    extraModule: Module = module { },
    extraInitOp: suspend Koin.() -> Unit = { },
    logFilter: LoggerFilter = { true },
    content: @Composable Koin.(ApplicationScope) -> Unit
) {
    // A fixed pt-BR default is in place while the modules below start; the locale collector later
    // overwrites it with the preferred locale.
    Locale.default = Locale("pt", "BR")

    InpulseLogger.init(GlobalScope)
    InpulseLogger.addStdoutOutput()
    // The filter is attached only to the stdout output added just above; the default filter lets
    // every entry through.
    InpulseLogger.setOutputFilter(
        outputName = "stdout",
        filter = logFilter
    )
    // startKoin sets up a single global Koin context, so a second call in the same process fails
    // unless the first context has been stopped.
    val koin = startKoin {
        modules(
            applicationModules(appSettings) +
                    desktopKoinModule(appSettings) +
                    extraModule
        )
    }.koin

    koin.get<Analytics>().setIsDisabled(true)
    // runBlocking makes the extra setup finish before preferences are read and the UI is composed,
    // so the first frame already reflects it.
    runBlocking { koin.extraInitOp() }

    val preferencesVM = koin.get<AppPreferences>()
    val calendarLocale = java.util.Locale.getDefault()

    val localeStateFlow = preferencesVM.locale
    // This collection runs outside composition, so the process locale and strings repository
    // follow the preference even where no composable reads it.
    GlobalScope.launch {
        localeStateFlow
            .collect(LocaleCollector(koin))
    }

    val windowManager = DesktopWindowManager()
    // With exitProcessOnExit set to false, leaving the application returns control to the caller
    // instead of ending the JVM.
    application(exitProcessOnExit = false) {
        windowManager.onCloseApplicationRequest = ::exitApplication
        val themeMode by preferencesVM.mainThemeMode.collectAsState()
        val systemIsDarkTheme = isSystemInDarkTheme()
        // Keyed on both inputs so a change in either rebuilds the derived value. For example,
        // SYSTEM with a dark OS gives true, while LIGHT gives false whatever the OS says.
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
        // Built once per platform context and kept across recompositions.
        val imageLoader = remember(
            imageContext
        ) {
            ImageLoader.Builder(
                context = imageContext
            ).build()
        }
        val locale by localeStateFlow.collectAsState()
        CompositionLocalProvider(
            LocalWindowManager provides windowManager,
            LocalCalendarLocale provides calendarLocale,
            DummyLocale provides locale,
            LocalImageLoader provides imageLoader,
        ) {
            AppTheme(darkMode) {
                    this@application.WindowManagerContent(
                        manager = windowManager
                    )
                    // Without a window, content is composed straight inside the application scope,
                    // so LocalWindowSizeClass is never provided in that case.
                    if (openWindow)
                        Window(
                            onCloseRequest = ::exitApplication
                        ) {
                            CompositionLocalProvider(
                                LocalWindowSizeClass provides calculateWindowSizeClass()
                            ) {
                                // The content runs with koin as its receiver and gets the
                                // application scope as its argument.
                                content(koin, this@application)
                            }

                        }
                    else {
                        content(koin, this@application)
                    }
            }
        }
    }
}

@OptIn(ExperimentalStdlibApi::class)
fun testThemeApplication(
    useDarkMode: Boolean = false,
    extraModule: Module = module { },
    extraInitOp: suspend Koin.() -> Unit = { },
    content: @Composable (Koin) -> Unit
) = testApplication(
    extraModule = extraModule,
    extraInitOp = extraInitOp
) {
    // This inner AppTheme overrides the preference-driven dark mode from testApplication, but only
    // for this content.
    AppTheme(useDarkMode) {
        content(this@testApplication)
    }
}

/**
 * Follows the preferred locale outside composition: sets it as the process default and switches
 * the strings repository to it.
 */
private class LocaleCollector(private val koin: Koin) : FlowCollector<Locale> {
    /**
     * Runs for each emitted locale, in the order the flow emits them.
     */
    override suspend fun emit(value: Locale) {
        Locale.default = value
        koin.get<StringsRepository>().changeLocale(value)
    }
}
