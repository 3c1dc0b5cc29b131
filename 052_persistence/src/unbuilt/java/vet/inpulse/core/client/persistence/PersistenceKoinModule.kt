/*
 * Builds a Koin module that wires client persistence: one logged SQLite driver feeds the database
 * transacter, which the application and static-data connectors build on, and those connectors back
 * the client data repository. Every definition is a singleton created on first request. The SQL
 * driver and the client data repository run their suspend setup with runBlocking during creation.
 */
package vet.inpulse.core.client.persistence

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.logs.LogSqliteDriver
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module
import vet.inpulse.core.client.database.DatabaseInpulse
import vet.inpulse.core.client.database.application.ApplicationDBConnector
import vet.inpulse.core.client.database.application.impl.ApplicationDBConnectorImpl
import vet.inpulse.core.client.database.databaseLogModule
import vet.inpulse.core.client.database.staticData.StaticDataDBConnectorImpl
import vet.inpulse.core.client.database.transacter.createDatabaseTransacter
import vet.inpulse.core.client.persistence.implementation.ClientDataRepositoryImpl
import vet.inpulse.core.client.persistence.phraseBank.PhraseBankRepository
import vet.inpulse.core.client.persistence.phraseBank.PhraseBankRepositoryImpl
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.models.Locale
import vet.inpulse.sqlite.SqlDriverFactory

fun persistenceKoinModule(
    databaseFolder: Path?,
    ecgAnalysisFolder: Path,
    recordDataFolder: Path,
    phraseBankFolder: Path,
    locale: Locale,
    fileSystem: FileSystem,
) = module {
    single<SqlDriver> {
        // A file-backed database is used only with the real system file system and a non-null
        // folder; any other file system or a null folder gives an in-memory driver.
        val sqlDriver = if(fileSystem == FileSystem.SYSTEM && databaseFolder != null) SqlDriverFactory.forPath("inpulse-db.sqlite", databaseFolder)
            else SqlDriverFactory.inMemory()
        val logger = databaseLogModule.getLogger("SQL")
        // Wrapping the driver sends each logged statement to the "SQL" logger.
        LogSqliteDriver(sqlDriver) { log -> logger.t { log } }.also { driver ->
            runBlocking {
                // Initialization finishes before the driver is returned, so every dependent
                // receives an initialized driver.
                initDriver(driver, logger)
            }
        }
    }
    single<DatabaseInpulse> {
        createDatabaseTransacter(get())
    }

    single {
        ApplicationDBConnectorImpl(get(), get<StringsRepository>())
    } bind ApplicationDBConnector::class

    singleOf(::StaticDataDBConnectorImpl) bind StaticDataDBConnector::class

    single<ClientDataRepository> {
        runBlocking {
            // Folders are prepared once, when the repository is first resolved, before it is
            // constructed.
            prepareFolders()
        }
        val repo = get<ApplicationDBConnector>()
        ClientDataRepositoryImpl(
            appDbConnector = repo,
            staticDbConnector = get(),
            fileSystem = fileSystem,
            ecgAnalysisFolder = getProperty("ecgAnalysisFolder", ecgAnalysisFolder),
            recordDataFolder = getProperty("recordDataFolder", recordDataFolder)
        )
    }

    single<StringsRepository> {
        // The locale is fixed when the module is built.
        StringsRepository(locale)
    }

    single<PhraseBankRepository> {
        PhraseBankRepositoryImpl(phraseBankFolder)
    }
}
