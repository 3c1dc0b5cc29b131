/*
 * Starts the desktop app by reading an optional JSON config from the home directory and building
 * settings from it. It then loads the GL and ONNX Runtime environments, starts Koin and logging,
 * and runs the Compose application until it exits. After that it closes the Koin SqlDriver and
 * ends the process with code 0.
 */
package vet.inpulse.app

import ai.onnxruntime.OrtEnvironment
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import app.cash.sqldelight.db.SqlDriver
import net.harawata.appdirs.AppDirsFactory
import okio.FileSystem
import okio.Path.Companion.toPath
import org.koin.core.context.startKoin
import vet.inpulse.app.lifecycle.AppCloseGuard
import vet.inpulse.app.logs.configureLoggersLevels
import vet.inpulse.app.logs.setupDesktopLogger
import vet.inpulse.app.root.screens.RootScreen
import vet.inpulse.app.shared.window.DesktopWindowManager
import vet.inpulse.app.util.LocalConfig
import vet.inpulse.app.util.loadLocalConfigOrNull
import vet.inpulse.app.views.InpulseApp
import vet.inpulse.glkontext.GlKontext
import vet.inpulse.shared.models.Locale
import vet.inpulse.shared.models.NativePlatform
import java.util.Locale as JavaLocale
import kotlin.system.exitProcess

/**
 * Set by runDesktopApp before Koin starts, so reading it earlier throws
 * UninitializedPropertyAccessException.
 */
lateinit var ortEnvironment: OrtEnvironment

fun runDesktopApp(args: Array<String>) {
    val localConfigPath = (System.getProperty("user.home")).toPath().resolve(".inpulse-app.json")
    val loadedConfig = loadLocalConfigOrNull(localConfigPath)
    val settings = createAppSettings(loadedConfig)
    println(settings)
    println(NativePlatform)
    println("args: " + args.toList())

    GlKontext.load()

    ortEnvironment = OrtEnvironment.getEnvironment()

    Locale.setDefault(Locale("pt", "BR"))

    // Both module lists get the same settings instance.
    val koin = startKoin {
        modules(
            applicationModules(settings) + desktopKoinModule(settings)
        )
    }.koin

    // Logging is configured only after Koin exists, because setupDesktopLogger takes the Koin
    // instance.
    setupDesktopLogger(koin)
    configureLoggersLevels(loadedConfig)

    val windowManager = DesktopWindowManager()
    // With exitProcessOnExit false, application returns on exit, so the SqlDriver cleanup below
    // still runs.
    application(exitProcessOnExit = false) {
        windowManager.setOnCloseApplicationRequest {
            exitApplication()
        }
        // The process closes whenever AppCloseGuard's mustClose flow emits true, and false values
        // are ignored.
        LaunchedEffect("mustCloseApp") {
            val mustCloseApp = koin.scopeRegistry.rootScope.get<AppCloseGuard>().mustClose
            mustCloseApp.collect {
                if (it) exitApplication()
            }
        }
        val density = LocalDensity.current
        // Dividing by density rescales the size, so at density 2.0 the window opens at 400x300 dp.
        LaunchedEffect("launchMainWindow") {
            windowManager.launchWindow(
                root = RootScreen(),
                resizable = true,
                size = DpSize(width = 800.dp, height = 600.dp) / density.density,
                title = BuildConfiguration.APP_NAME,
            )
        }
        InpulseApp(this, windowManager, JavaLocale.getDefault())
    }
    // Runs once after the Compose application has exited.
    koin.scopeRegistry.rootScope.get<SqlDriver>().close()
    exitProcess(0)
}

private fun createAppSettings(loadedConfig: LocalConfig?): InpulseSettings {
    val appDirs = AppDirsFactory.getInstance()
    val appName = BuildConfiguration.APP_NAME

    // Each config field that is null falls back to a platform default.
    val backendConfig = loadedConfig?.backendConfig ?: createDefaultBackendConfig()
    // User data - usar path local se configurado
    val appDataPath = appDirs.getUserDataDir(appName, null, null).toPath()
    val appData = loadedConfig?.appData?.toPath() ?: appDataPath
    val cacheData = loadedConfig?.cacheData?.toPath() ?: appDirs.getUserCacheDir(appName, null, null).toPath()
    val tempData = loadedConfig?.tempData?.toPath() ?: FileSystem.SYSTEM_TEMPORARY_DIRECTORY.resolve(appName)
    // The last fallback uses the platform data dir, not a configured appData.
    val publicData = loadedConfig?.publicData?.toPath() ?:
        System.getProperty("user.home")?.toPath()?.resolve("documents")?.resolve(appName) ?:
        appDataPath.resolve("public")

    return InpulseSettings(
        backendConfig = backendConfig,
        appData = appData,
        cacheData = cacheData,
        tempData = tempData,
        publicData = publicData,
    )
}

/**
 * Used only when no config file or backend config was loaded.
 */
private fun createDefaultBackendConfig(): BackendConfig {
    val domain = "backend.example"
    return BackendConfig.createForDomain(domain)
}
