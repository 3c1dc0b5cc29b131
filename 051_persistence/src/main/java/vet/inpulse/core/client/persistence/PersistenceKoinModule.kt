/*
 * Builds a Koin module that wires the client persistence layer from the given folders, locale and
 * file system. The SQL driver singleton is created lazily, logs each statement at trace level and
 * is migrated before it is returned; the database and both connectors are then resolved from it
 * through get(). The client data repository needs both connectors, and the application connector
 * in turn needs the strings repository. The client data repository also creates its folders the
 * first time it is resolved.
 */
package vet.inpulse.core.client.persistence

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.logs.LogSqliteDriver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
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
import vet.inpulse.sqlite.migrateDatabase

fun persistenceKoinModule(
    databaseFolder: Path?,
    ecgAnalysisFolder: Path,
    recordDataFolder: Path,
    phraseBankFolder: Path,
    locale: Locale,
    fileSystem: FileSystem,
) = module {
    single<SqlDriver> {
        // The database lives in a file only on the real system file system with a folder given; a
        // fake file system or a null folder falls back to an in-memory database whose data is lost
        // when the driver closes.
        val nativeSqlDriver = if (fileSystem == FileSystem.SYSTEM && databaseFolder != null) {
            SqlDriverFactory.forPath("inpulse-db.sqlite", basePath = databaseFolder)
        } else {
            SqlDriverFactory.inMemory()
        }
        val logger = databaseLogModule.getLogger("SQL")
        val sqlDriver = LogSqliteDriver(nativeSqlDriver) { logMsg -> logger.t { logMsg } }

        // Koin definitions are synchronous, so the migration blocks here; it must finish before
        // the driver reaches DatabaseInpulse, or queries could run against an outdated schema.
        runBlocking {
            migrateDatabase(
                driver = sqlDriver,
                schema = DatabaseInpulse.Schema,
                logger = logger,
            )
        }

        sqlDriver
    }
    single<DatabaseInpulse> {
        val sqlDriver: SqlDriver = get()
        createDatabaseTransacter(sqlDriver = sqlDriver)
    }
    single { ApplicationDBConnectorImpl(get<DatabaseInpulse>(), get<StringsRepository>()) } bind ApplicationDBConnector::class
    singleOf(::StaticDataDBConnectorImpl) bind StaticDataDBConnector::class
    single<ClientDataRepository> {
        runBlocking {
           // This blocks whichever thread first resolves the repository until every folder exists.
           prepareFolders(fileSystem, ecgAnalysisFolder, recordDataFolder, phraseBankFolder)
        }

        val appDBConnector = get<ApplicationDBConnector>()
        val staticDataDBConnector = get<StaticDataDBConnector>()
        ClientDataRepositoryImpl(
            appDBConnector,
            staticDataDBConnector,
            fileSystem,
            getProperty("ecgAnalysisFolder", ecgAnalysisFolder),
            getProperty("recordDataFolder", recordDataFolder),
        )
    }
    single<StringsRepository> {
        StringsRepository(
            locale = locale,
        )
    }
    single<PhraseBankRepository> {
        PhraseBankRepositoryImpl(phraseBankFolder)
    }
}

// Creates each folder the repositories write into, so the first write never fails on a missing
// parent directory.
private suspend fun prepareFolders(fileSystem: FileSystem, vararg folders: Path) = withContext(Dispatchers.IO) {
    // Folders that already exist are left as they are, so resolving again does not fail.
    folders.forEach { fileSystem.createDirectories(it) }
}
