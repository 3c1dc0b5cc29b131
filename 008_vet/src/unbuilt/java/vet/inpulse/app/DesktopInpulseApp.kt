/*
 * Desktop entry point that runs startup in a fixed order. It reads an optional JSON config from
 * the home directory and builds InpulseSettings from it. It loads GlKontext and the ONNX Runtime
 * environment, forces the pt-BR default locale and starts Koin. Logging and analytics are set up
 * only after Koin exists, because they are fetched from it. The Compose application then blocks
 * until it exits, after which the SqlDriver is closed and the process ends.
 */
package vet.inpulse.app

import ai.onnxruntime.OrtEnvironment
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.window.application
import app.cash.sqldelight.db.SqlDriver
import net.harawata.appdirs.AppDirsFactory
import okio.FileSystem
import okio.Path.Companion.toPath
import org.koin.core.context.startKoin
import vet.inpulse.analytics.Analytics
import vet.inpulse.app.acquisition.appAcquisitionLogModule
import vet.inpulse.app.deviceConfig.deviceConfigLogModule
import vet.inpulse.app.logs.setupDesktopLogger
import vet.inpulse.app.registration.registrationLogModule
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
import vet.inpulse.shared.log.LogLevel
import vet.inpulse.shared.log.LoggerModule
import vet.inpulse.shared.log.coreLogModule
import vet.inpulse.shared.models.Locale
import vet.inpulse.shared.models.NativePlatform
import vet.inpulse.signalstore.signalStoreLogModule
import kotlin.system.exitProcess

/**
 * Process-wide ONNX Runtime environment, assigned in main before any window opens; reading it
 * earlier throws UninitializedPropertyAccessException.
 */
lateinit var ortEnvironment: OrtEnvironment

@Suppress("FunctionName")
fun main(args: Array<String>) {
    // When loadLocalConfigOrNull returns null, every setting falls back to the defaults in
    // createAppSettings and no log levels are overridden.
    val localConfigPath = System.getProperty("user.home").toPath().resolve(".inpulse-app.json")
    val loadedConfig = loadLocalConfigOrNull(localConfigPath)

    val settings = createAppSettings(loadedConfig)
    println(settings)
    val platform = NativePlatform
    println(platform)
    println("args: ${args.toList()}")
    GlKontext.load()
    ortEnvironment = OrtEnvironment.getEnvironment()

    // Force Brazilian locale
    Locale.setDefault(Locale("pt", "BR"))

    // Koin has to be running before setupDesktopLogger and every koin.get call below.
    val koin = startKoin {
        modules(applicationModules(settings) + desktopKoinModule(settings))
    }.koin

    setupDesktopLogger(koin)
    // Runs after setupDesktopLogger, so per-module levels from the config are applied once the
    // logger is set up.
    configureLoggersLevels(loadedConfig)
    // Instantiate analytics early
    koin.get<Analytics>()

    val windowManager = DesktopWindowManager()
    // Because exitProcessOnExit is false, application returns after exitApplication, so the driver
    // close and exitProcess below still run.
    application(exitProcessOnExit = false) {
        windowManager.setOnCloseApplicationRequest(onClose = { exitApplication() })
        val density = LocalDensity.current
        // The constant key means the main window is launched once, not again on each
        // recomposition.
        LaunchedEffect("launchMainWindow") {
            windowManager.launchMainWindow(density)
        }
        InpulseApp(mainWindowState = this, windowManager = windowManager, locale = java.util.Locale.getDefault())
    }

    // Runs only after the UI loop has ended, so the database driver is no longer in use.
    koin.get<SqlDriver>().close()

    // Ends the JVM even if non-daemon threads are still alive.
    exitProcess(0)
}

private fun configureLoggersLevels(config: LocalConfig?) {
    // Keys are uppercased so matching is case-insensitive. For example, a key "database" matches a
    // module whose name uppercases to "DATABASE". A null config or missing logLevels leaves every
    // level untouched.
    val logLevels = config?.logLevels?.mapKeys { it.key.uppercase() } ?: return
    changeLogLevelFromModule(logLevels, appLogModule)
    changeLogLevelFromModule(logLevels, registrationLogModule)
    changeLogLevelFromModule(logLevels, acquisitionLogModule)
    changeLogLevelFromModule(logLevels, analysisLogModule)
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

    changeLogLevelFromModule(logLevels, telemedicineLogModule)
}

private fun createAppSettings(loadedConfig: LocalConfig?): InpulseSettings {
    val appDirs = AppDirsFactory.getInstance()
    val appName = BuildConfiguration.APP_NAME
    // This platform user-data directory is the default appData and the base of the last-resort
    // publicData path, even when appData is overridden.
    val appDataPath = appDirs.getUserDataDir(appName, null, null).toPath()
    val backendConfig = loadedConfig?.backendConfig ?: createDefaultBackendConfig()
    val appData = loadedConfig?.appData?.toPath() ?: appDataPath
    val cacheData = loadedConfig?.cacheData?.toPath() ?: appDirs.getUserCacheDir(appName, null, null).toPath()
    val tempData = loadedConfig?.tempData?.toPath() ?: FileSystem.SYSTEM_TEMPORARY_DIRECTORY.resolve(appName)
    // Without a configured value, publicData is the app-named folder under the home directory's
    // documents folder. Only if user.home is unset does it become the public folder under
    // appDataPath.
    val publicData = loadedConfig?.publicData?.toPath()
        ?: System.getProperty("user.home")?.toPath()?.resolve("documents")?.resolve(appName)
        ?: appDataPath.resolve("public")

    return InpulseSettings(
        backendConfig = backendConfig,
        appData = appData,
        cacheData = cacheData,
        tempData = tempData,
        publicData = publicData,
    )
}

private fun createDefaultBackendConfig(): BackendConfig {
    return BackendConfig.createForDomain("backend.example")
}

/**
 * A module absent from the map is skipped. The value is uppercased before LogLevel.valueOf, so
 * "debug" and "DEBUG" behave alike. A name that matches no constant throws; the trace is printed
 * and the level is left unchanged.
 */
private fun changeLogLevelFromModule(logLevels: Map<String, String>, loggerModule: LoggerModule) {
    logLevels[loggerModule.name.uppercase()]?.let { levelName ->
        try {
            val logLevel = LogLevel.valueOf(levelName.uppercase())
            loggerModule.level = logLevel
            println("----------- LogModule ${loggerModule.name} level set to $logLevel")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
