package vet.inpulse.app.logs

import kotlinx.coroutines.GlobalScope
import org.koin.core.Koin
import vet.inpulse.app.acquisition.appAcquisitionLogModule
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.appLogModule
import vet.inpulse.app.deviceConfig.deviceConfigLogModule
import vet.inpulse.app.registration.registrationLogModule
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.telemedicineCenter.telemedicineLogModule
import vet.inpulse.app.util.LocalConfig
import vet.inpulse.core.acquisition.acquisitionLogModule
import vet.inpulse.core.client.cloudSync.syncLogModule
import vet.inpulse.core.client.database.databaseLogModule
import vet.inpulse.core.client.persistence.persistenceLogModule
import vet.inpulse.core.client.shared.utils.apiLogModule
import vet.inpulse.miroza.core.log.mirozaIoLogModule
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LogLevel
import vet.inpulse.shared.log.LoggerModule
import vet.inpulse.shared.log.addStdoutOutput
import vet.inpulse.shared.log.coreLogModule
import vet.inpulse.signalstore.signalStoreLogModule

/**
 * Starts the logger for the desktop program: events go to the console and to Sentry, which follows
 * the current authentication and access option. Needs the started Koin instance.
 */
fun setupDesktopLogger(koin: Koin) {
    // GlobalScope ties the logger's work to the whole process rather than to any screen. The
    // logger is started before any output is added.
    InpulseLogger.init(GlobalScope)
    InpulseLogger.addStdoutOutput()

    // koin.get throws when no AuthenticationManager definition is registered, so Koin must already
    // be started with one.
    val authenticationManager = koin.get<AuthenticationManager>()
    setupSentryLogger(
        currentAuth = authenticationManager.currentAuthentication,
        currentAccessOption = authenticationManager.currentAccessOption,
    )
}

/**
 * Applies the per-module levels of the local config ("logLevels": module name to level name).
 */
fun configureLoggersLevels(config: LocalConfig?) {
    // Keys are uppercased so matching against module names is case-insensitive; with no config or
    // no logLevels map, every module keeps its default level.
    val logLevels = config?.logLevels?.mapKeys { it.key.uppercase() } ?: return
    // Only the modules listed here can be configured from the file. A "logLevels" key naming any
    // other module is ignored.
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

private fun changeLogLevelFromModule(logLevels: Map<String, String>, loggerModule: LoggerModule) {
    // A module absent from the map is left unchanged; an unknown level name leaves that module's
    // level as it was while the other modules are still configured.
    logLevels[loggerModule.name.uppercase()]?.let { levelName ->
        try {
            // Both sides are uppercased. For example, "core": "warning" matches a module named
            // "Core" and sets WARNING. An unknown name makes valueOf throw
            // IllegalArgumentException.
            val logLevel = LogLevel.valueOf(levelName.uppercase())
            loggerModule.level = logLevel
            // Printed to stdout directly, so the change is visible even when that module's own
            // output is filtered.
            println("----------- LogModule ${loggerModule.name} level set to $logLevel")
        } catch (ex: Exception) {
            // The error goes to stderr only and is not rethrown.
            ex.printStackTrace()
        }
    }
}
