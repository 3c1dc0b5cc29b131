/*
 * Starts the desktop app by reading an optional JSON config from the user's home directory and
 * deriving storage paths and backend settings from it. It then loads the GL and ONNX runtimes,
 * starts Koin with the shared and desktop modules, and applies any per-module log levels from the
 * config. Next it runs the Compose application loop, whose main window is opened through
 * DesktopWindowManager. When that loop returns, the SqlDriver from Koin is closed and the process
 * exits with status 0.
 */
package vet.inpulse.app

import ai.onnxruntime.OrtEnvironment

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application

import app.cash.sqldelight.db.SqlDriver

import kotlin.system.exitProcess

import net.harawata.appdirs.AppDirsFactory

import okio.FileSystem
import okio.Path.Companion.toPath

import org.koin.core.context.startKoin

import vet.inpulse.analytics.Analytics
import vet.inpulse.app.acquisition.appAcquisitionLogModule
import vet.inpulse.app.deviceConfig.deviceConfigLogModule
import vet.inpulse.app.logs.setupDesktopLogger
import vet.inpulse.app.registration.registrationLogModule
import vet.inpulse.app.root.screens.RootScreen
import vet.inpulse.app.shared.window.DesktopWindowManager
import vet.inpulse.app.telemedicineCenter.telemedicineLogModule
import vet.inpulse.app.util.LocalConfig
import vet.inpulse.app.util.loadLocalConfigOrNull
import vet.inpulse.app.views.InpulseApp
import vet.inpulse.core.acquisition.acquisitionLogModule
import vet.inpulse.core.client.cloudSync.syncLogModule
import vet.inpulse.core.client.database.databaseLogModule
import vet.inpulse.core.client.persistence.persistenceLogModule
import vet.inpulse.core.client.shared.utils.apiLogModule
import vet.inpulse.glkontext.GlKontext
import vet.inpulse.miroza.core.log.mirozaIoLogModule
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.shared.log.coreLogModule
import vet.inpulse.shared.log.LogLevel
import vet.inpulse.shared.log.LoggerModule
import vet.inpulse.shared.models.Locale
import vet.inpulse.shared.models.NativePlatform
import vet.inpulse.signalstore.signalStoreLogModule

/**
 * Assigned in main before Koin starts; reading it earlier throws
 * UninitializedPropertyAccessException.
 */
lateinit var ortEnvironment: OrtEnvironment

fun main(args: Array<String>) {
    val homePath = System.getProperty("user.home").toPath()
    // Every later read of config uses safe calls, so a null result means all defaults are used.
    val config = loadLocalConfigOrNull(homePath.resolve(".inpulse-app.json"))
    val settings = createAppSettings(config)

    println(settings)
    println(NativePlatform)
    println("args: ${args.toList()}")

    GlKontext.load()
    // Set before startKoin, so it is already initialized by the time Koin definitions are created.
    ortEnvironment = OrtEnvironment.getEnvironment()
    Locale.default = Locale("pt", "BR")
    val koin = startKoin {
        modules(applicationModules(settings) + desktopKoinModule(settings))
    }.koin

    koin.setupDesktopLogger()
    configureLoggersLevels(config)

    // Calling get here forces Analytics to be created before any window opens, rather than on its
    // first use.
    koin.scopeRegistry.rootScope.get<Analytics>()

    val windowManager = DesktopWindowManager()

    // With exitProcessOnExit = false, application returns after exitApplication instead of ending
    // the JVM, so the driver close and exitProcess below are reached.
    application(exitProcessOnExit = false) {
        // remember(this) keeps one close lambda for this application scope, so recomposition does
        // not register a new one.
        windowManager.setOnCloseApplicationRequest(remember(this) { { exitApplication() } })

        val density = LocalDensity.current
        // The constant key makes this effect run once for the life of the composition, so
        // recomposing does not open a second main window.
        LaunchedEffect("launchMainWindow") {
            windowManager.launchWindow(
                RootScreen(),
                true,
                DpSize(800.dp, 600.dp) / density.density,
                title = "INpulse One",
            )
        }

        InpulseApp(windowManager, java.util.Locale.getDefault())
    }

    koin.scopeRegistry.rootScope.get<SqlDriver>().close()
    exitProcess(0)
}

private fun configureLoggersLevels(config: LocalConfig?) {
    // Module names are matched case-insensitively
    val logLevels = config?.logLevels?.mapKeys { it.key.uppercase() } ?: return

    changeLogLevelFromModule(logLevels, appLogModule)
    changeLogLevelFromModule(logLevels, registrationLogModule)
    changeLogLevelFromModule(logLevels, acquisitionLogModule)
    changeLogLevelFromModule(logLevels, analysisLogModule)
    changeLogLevelFromModule(logLevels, telemedicineLogModule)
    changeLogLevelFromModule(logLevels, apiLogModule)
    changeLogLevelFromModule(logLevels, coreLogModule)
    changeLogLevelFromModule(logLevels, syncLogModule)
    changeLogLevelFromModule(logLevels, persistenceLogModule)
    changeLogLevelFromModule(logLevels, databaseLogModule)
    changeLogLevelFromModule(logLevels, mirozaLogModule)
    changeLogLevelFromModule(logLevels, mirozaIoLogModule)
    changeLogLevelFromModule(logLevels, signalStoreLogModule)
    changeLogLevelFromModule(logLevels, appAcquisitionLogModule)
    changeLogLevelFromModule(logLevels, deviceConfigLogModule)
}

private fun createAppSettings(config: LocalConfig?): InpulseSettings {
    val appDirsFactory = AppDirsFactory.getInstance()
    val appName = "INpulse One"
    val defaultInpulseDataDir = appDirsFactory.getUserDataDir(appName, null, null).toPath()

    // Falls back to the incloud.vet backend when the config has no backendConfig.
    val backendConfig = config?.backendConfig ?: createDefaultBackendConfig()

    val appData = config?.appData?.toPath() ?: defaultInpulseDataDir
    val cacheData = config?.cacheData?.toPath() ?: appDirsFactory.getUserCacheDir(appName, null, null).toPath()
    val tempData = config?.tempData?.toPath() ?: FileSystem.SYSTEM_TEMPORARY_DIRECTORY.resolve(appName)
    // The public folder is user.home/documents/INpulse One, or the public folder under the default
    // data dir when the user.home property is missing.
    val publicData = config?.publicData?.toPath()
        ?: (System.getProperty("user.home")?.toPath()?.resolve("documents")?.resolve(appName)
            ?: defaultInpulseDataDir.resolve("public"))

    return InpulseSettings(
        backendConfig = backendConfig,
        appData = appData,
        cacheData = cacheData,
        tempData = tempData,
        publicData = publicData,
    )
}

private fun changeLogLevelFromModule(logLevels: Map<String, String>, loggerModule: LoggerModule) {
    val toUpperCase = loggerModule.name.uppercase()
    // Modules with no entry in the config are left at their current level.
    val level = logLevels[toUpperCase]

    if (level != null) {
        try {
            // An unknown level name makes valueOf throw; the catch prints the trace and the module
            // keeps its previous level.
            val logLevel = LogLevel.valueOf(level.uppercase())
            loggerModule.level = logLevel
            println("----------- LogModule ${loggerModule.name} level set to $logLevel")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

private fun createDefaultBackendConfig(): BackendConfig {
    val env = "incloud.vet"

    return BackendConfig.createForDomain(env)
}
