/*
 * Holds the backend configuration and the four root storage locations, and hands out every folder
 * path the app uses. Each path getter calls createDirectories on the given file system before
 * returning, so the folder and any missing parents exist and callers can write into it at once.
 * Derived folders are built from other getters, so reading one also creates its whole chain.
 * Nothing is cached: every read repeats the creation, which does nothing when the folder already
 * exists.
 */
package vet.inpulse.app

import okio.FileSystem
import okio.Path

data class InpulseSettings(
    val backendConfig: BackendConfig,
    private val _appData: Path,
    private val _cacheData: Path,
    private val _tempData: Path,
    private val _publicData: Path,
    val fileSystem: FileSystem = FileSystem.SYSTEM
) {
    val appData: Path
        get() = _appData.also { fileSystem.createDirectories(it) }

    val cacheData: Path
        get() = _cacheData.also { fileSystem.createDirectories(it) }

    val tempData: Path
        get() = _tempData.also { fileSystem.createDirectories(it) }

    val publicData: Path
        get() = _publicData.also { fileSystem.createDirectories(it) }

    val databaseFolder: Path
        get() = appData.resolve("db").also { fileSystem.createDirectories(it) }

    val userDataFolder: Path
        get() = appData.resolve("userData").also { fileSystem.createDirectories(it) }

    val phraseBankFolder: Path
        get() = userDataFolder.resolve("phraseBank").also { fileSystem.createDirectories(it) }

    val recordDataFolder: Path
        get() = databaseFolder.resolve("data").also { fileSystem.createDirectories(it) }

    val ecgAnalysisFolder: Path
        get() = databaseFolder.resolve("ecgAnalysis").also { fileSystem.createDirectories(it) }

    val ecgReportsFolder: Path
        get() = appData.resolve("reports").also { fileSystem.createDirectories(it) }

    val recordDataTelemedFolder: Path
        get() = cacheData.resolve("recordData").also { fileSystem.createDirectories(it) }

    val ecgAnalysisTelemedFolder: Path
        get() = cacheData.resolve("ecgAnalysis").also { fileSystem.createDirectories(it) }

    val ecgReportsTelemedFolder: Path
        get() = tempData.resolve("reports").also { fileSystem.createDirectories(it) }

    val nibpReports: Path
        get() = appData.resolve("nibp_reports").also { fileSystem.createDirectories(it) }

    val chartPreviewFolder: Path
        get() = tempData.resolve("chart_previews").also { fileSystem.createDirectories(it) }

    val logsFolder: Path
        get() = appData.resolve("logs").also { fileSystem.createDirectories(it) }
}
