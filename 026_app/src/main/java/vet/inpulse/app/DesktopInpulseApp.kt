/*
 * Starts the desktop application. It reads an optional JSON config from the user's home folder and
 * derives the app-data, cache, temp and public folders from it, falling back to platform defaults
 * for any that are unset. If another instance already holds the app-data folder, it exits at once.
 * Otherwise it starts dependency injection, logging and the Compose application loop, which opens
 * the main window and ends when the close guard signals. Once the loop returns, the database
 * driver is closed and the process exits.
 */
package vet.inpulse.app

import ai.onnxruntime.OrtEnvironment
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import app.cash.sqldelight.db.SqlDriver
import java.nio.file.Paths
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.harawata.appdirs.AppDirsFactory
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.koin.core.context.startKoin
import vet.inpulse.app.lifecycle.AppCloseGuard
import vet.inpulse.app.lifecycle.SingleInstanceGuard
import vet.inpulse.app.logs.configureLoggersLevels
import vet.inpulse.app.logs.setupDesktopLogger
import vet.inpulse.app.root.screens.RootScreen
import vet.inpulse.app.shared.window.DesktopWindowManager
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.util.LocalConfig
import vet.inpulse.app.util.loadLocalConfigOrNull
import vet.inpulse.app.views.InpulseApp
import vet.inpulse.krafiks.wgpu.WgpuNativeLoader
import vet.inpulse.shared.models.Locale
import vet.inpulse.shared.models.NativePlatform

/**
 * Assigned in runDesktopApp before Koin starts; reading it before that throws
 * UninitializedPropertyAccessException.
 */
lateinit var ortEnvironment: OrtEnvironment

fun runDesktopApp(args: Array<String>) {
    val localConfigPath = System.getProperty("user.home")!!.toPath() / ".inpulse-app.json"
    val loadedLocalConfig = loadLocalConfigOrNull(localConfigPath)

    val effectiveAppDataPath = resolveEffectiveAppDataPath(loadedLocalConfig)
    val singleInstanceGuard = SingleInstanceGuard()
    // The lock is taken before settings, Koin or any window exist, so a second launch exits with
    // status 0 without touching shared state.
    if (singleInstanceGuard.acquire(Paths.get(effectiveAppDataPath.toString())) is SingleInstanceGuard.AcquireResult.AlreadyRunning) {
        exitProcess(0)
    }


    val appSettings = createAppSettings(loadedLocalConfig, effectiveAppDataPath)
    println(appSettings)
    println(NativePlatform)
    println("args: ${args.toList()}")

    ortEnvironment = OrtEnvironment.getEnvironment()
    // The native graphics library loads on an IO thread so startup does not wait for it; nothing
    // here awaits its completion.
    GlobalScope.launch(Dispatchers.IO) { WgpuNativeLoader.load() }
    Locale.default = Locale("pt", "BR")

    val koin = startKoin {
        modules(
            applicationModules(appSettings) +
                    desktopKoinModule(
                        settings = appSettings,
                    )
        )
    }.koin
    setupDesktopLogger(koin)
    configureLoggersLevels(loadedLocalConfig)

    val desktopWindowManager = DesktopWindowManager()

    // When another launch asks for focus, the window at index 0 is brought to the front.
    singleInstanceGuard.setOnFocusRequested {
        desktopWindowManager.bringToFront(0)
    }


    application(false) {
        desktopWindowManager.onCloseApplicationRequest = {
            exitApplication()
        }

        // The constant key starts the collector once per composition, and the first true emission
        // ends the application loop.
        LaunchedEffect("mustCloseApp") {
            koin.get<AppCloseGuard>()
                .mustClose
                .collect { mustClose ->
                    if (mustClose) {
                        exitApplication()
                    }
                }
        }

        val density = LocalDensity.current
        // Launching from an effect opens the window once rather than on every recomposition.
        LaunchedEffect("launchMainWindow") {
            launchMainWindow(
                desktopWindowManager,
                density
            )
        }
        val locale = java.util.Locale.getDefault()
        InpulseApp(
            windowManager = desktopWindowManager,
            calendarLocale = locale,
        )
    }

    // Runs only after application returns; exitProcess then also ends leftover background
    // coroutines such as the native loader.
    koin.get<SqlDriver>().close()
    exitProcess(0)
}

/**
 * Opens the main window with the root screen; closing it ends the application.
 */
private fun launchMainWindow(windowManager: WindowManager, density: Density) {
    // The size is divided by density, so at density 2 the 800 by 600 dp request becomes 400 by 300
    // dp.
    windowManager.launchWindow(
        RootScreen(),
        exitApplicationOnClose = true,
        initialSize = DpSize(800.dp, 600.dp) / density.density,
        title = resolveAppName(),
    )
}

private fun resolveAppName(): String {
    return "INpulse One"
}

/**
 * An appData entry in the config wins; otherwise the platform user-data folder for the app name is
 * used.
 */
internal fun resolveEffectiveAppDataPath(loadedLocalConfig: LocalConfig?): Path {
    return loadedLocalConfig
        ?.appData
        ?.toPath()
        ?: AppDirsFactory
            .getInstance()
            .getUserDataDir(resolveAppName(), null, null)
            .toPath()
}

internal fun createAppSettings(
    loadedLocalConfig: LocalConfig?,
    effectiveAppDataPath: Path,
) = AppDirsFactory.getInstance().let { appDirs ->
    val appName = resolveAppName()
    val backendConfig = loadedLocalConfig?.backendConfig ?: createDefaultBackendConfig()
    // Cache falls back to the platform cache folder, and temp falls back to the app name under the
    // system temp folder.
    val cacheDataPath = loadedLocalConfig
        ?.cacheData
        ?.toPath() ?: appDirs.getUserCacheDir(appName, null, null)
        .toPath()
    val tempDataPath = loadedLocalConfig
        ?.tempData
        ?.toPath()
        ?: FileSystem.SYSTEM_TEMPORARY_DIRECTORY / appName
    // Public data falls back first to documents/appName under the home folder, and only when
    // user.home is unset to public under the app-data folder.
    val publicDataPath = (
            loadedLocalConfig
                ?.publicData
                ?.toPath()
            ) ?: System.getProperty("user.home")
        ?.toPath()
        ?.let { homePath ->
            homePath / "documents" / appName
        } ?: effectiveAppDataPath / "public"

    InpulseSettings(
        backendConfig = backendConfig,
        _appData = effectiveAppDataPath,
        _cacheData = cacheDataPath,
        _tempData = tempDataPath,
        _publicData = publicDataPath,
    )
}

private fun createDefaultBackendConfig(): BackendConfig {
    return BackendConfig.createForDomain("incloud.vet")
}
