/*
 * Assembles the Koin dependency graph for the app from one InpulseSettings value.
 * applicationModules first builds the client and acquisition modules from the backend URLs and
 * storage folders, then appends the feature modules, the definitions from sharedModuleDefinitions,
 * and an inline module for settings, analytics, flags and postal-code lookups. Every definition
 * takes its folders and file system from that same settings object, so paths agree across modules.
 * Definitions reach one another through get, so HttpClient, FileDownloader, OidcApi, IncloudApi,
 * ClientDataRepository, PhraseBankHandler and WorkManagerInstanceFactory must be defined by some
 * module in the returned list.
 */
package vet.inpulse.app

import androidx.datastore.core.DataStore
import io.ktor.client.HttpClient
import io.ktor.http.Url
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okio.ForwardingFileSystem
import org.koin.core.module.Module
import org.koin.core.module.dsl.keyedFactory
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module
import vet.inpulse.analytics.Analytics
import vet.inpulse.analytics.AnalyticsSettings
import vet.inpulse.analytics.AppInfo
import vet.inpulse.analytics.DeviceInfo
import vet.inpulse.analytics.OsInfo
import vet.inpulse.analytics.SessionInfo
import vet.inpulse.analytics.WorkManagerInstanceFactory
import vet.inpulse.analytics.api.SegmentApiConfig
import vet.inpulse.app.acquisition.appAcquisitionKoinModule
import vet.inpulse.app.analysis.analysisKoinModule
import vet.inpulse.app.chat.chatKoinModules
import vet.inpulse.app.devicePicker.locateDeviceKoinModule
import vet.inpulse.app.firmwareUpdate.firmwareUpdateKoinModule
import vet.inpulse.app.logs.viewModels.LogViewModel
import vet.inpulse.app.phrase_bank.service.UserPhraseBankHandler
import vet.inpulse.app.phrase_bank.service.UserPhraseBankHandlerImpl
import vet.inpulse.app.registration.registrationKoinModules
import vet.inpulse.app.root.viewModels.OrganizationCreationEventBus
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.settings.PersistentFlags
import vet.inpulse.app.settings.viewModels.ChartSettingsViewModel
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.OrganizationObjectStorageEcgAnalysisDownloader
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.TelemedicineObjectStorageEcgAnalysisDownloader
import vet.inpulse.app.shared.analysis.downloader.recordData.TelemedicineIncloudRecordDataDownloader
import vet.inpulse.app.shared.analysis.downloader.recordData.objectStorage.OrganizationObjectStorageRecordDataDownloader
import vet.inpulse.app.shared.analysis.downloader.recordData.objectStorage.TelemedicineObjectStorageRecordDataDownloader
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.auth.AuthenticationManagerImpl
import vet.inpulse.app.shared.auth.authenticationDataStore
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.DevicesHolder
import vet.inpulse.app.telemedicineCenter.telemedicineModules
import vet.inpulse.core.client.apis.AccessTokenRefresher
import vet.inpulse.core.client.apis.CepApi
import vet.inpulse.core.client.apis.OidcApi
import vet.inpulse.core.client.apis.impl.ViaCepApi
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.clientKoinModule
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.client.phraseBank.PhraseBankHandler
import vet.inpulse.core.client.shared.cache.DiskLruFileCache
import vet.inpulse.miroza.core.device.types.bt_macs.EspressifBtMacPatternProvider
import vet.inpulse.miroza.core.device.types.bt_macs.RemoteEspressifBtMacPatternProvider
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.Locale
import vet.inpulse.shared.models.NativePlatform
import vet.inpulse.shared.repository.FileCache

/**
 * Builds the list but starts nothing; the caller loads it into Koin. The list order follows the +
 * concatenation, and the inline module is last.
 */
fun applicationModules(
    appSettings: InpulseSettings,
    locale: Locale = Locale.default,
    packageName: String = "vet.inpulse.app",
): List<Module> {
    // Read once, so the client module, the BackendConfig singleton and the analytics base URL all
    // use the same endpoint values.
    val backendConfig = appSettings.backendConfig

    // The client module gets the four backend endpoints as parsed Url values plus the database,
    // ECG analysis, record and phrase-bank folders. The acquisition module is added with the same
    // file system instance.
    val sharedModules = clientKoinModule(
        datasyncApiUrl = Url(backendConfig.datasyncApiUrl),
        pdfGeneratorUrl = Url(backendConfig.pdfGeneratorApiUrl),
        objectStorageUrl = Url(backendConfig.objectStorageUrl),
        incloudUrl = Url(backendConfig.incloudApiUrl),
        databasePath = appSettings.databaseFolder,
        ecgAnalysisFolder = appSettings.ecgAnalysisFolder,
        recordDataFolder = appSettings.recordDataFolder,
        phraseBankFolder = appSettings.phraseBankFolder,
        locale = locale,
        appVersion = "26.1.0",
        filesystem = appSettings.fileSystem,
    ) + appAcquisitionKoinModule(
        userDataFolder = appSettings.userDataFolder,
        filesystem = appSettings.fileSystem,
    )

    return sharedModules +
            analysisKoinModule(appSettings) +
            sharedModuleDefinitions(locale, packageName, appSettings) +
            locateDeviceKoinModule() +
            firmwareUpdateKoinModule(appSettings.cacheData) +
            registrationKoinModules() +
            chatKoinModules() +
            telemedicineModules(appSettings) +
            module {
                // Both lambdas return the captured objects, so every injection of these types
                // yields the exact instances passed into applicationModules.
                single<BackendConfig> { backendConfig }
                single<InpulseSettings> { appSettings }

                single<LogViewModel> { LogViewModel() }

                // The factory builds a new handler on each keyed resolution. The key arrives
                // untyped and is cast with as, so a key that is not a String throws
                // ClassCastException when the handler is requested.
                keyedFactory<UserPhraseBankHandler> { userUuid ->
                    UserPhraseBankHandlerImpl(userUuid = userUuid as String, phraseBankHandler = get<PhraseBankHandler>())
                }

                // As a single, this is built at its first resolution. The random session id and
                // the creation time stay fixed for as long as the container holds this instance.
                // OS name, version, manufacturer and model fall back to "Unknown" when the
                // platform reports null.
                single<AnalyticsSettings> {
                    AnalyticsSettings(
                        appInfo = AppInfo(
                            appName = "INpulse One",
                            appVersion = "26.1.0",
                        ),
                        sessionInfo = SessionInfo(
                            sessionId = Uuid.random().toString(),
                            createdAt = Clock.System.now(),
                        ),
                        osInfo = OsInfo(
                            name = NativePlatform.osName ?: "Unknown",
                            version = NativePlatform.osVersion ?: "Unknown",
                        ),
                        deviceInfo = DeviceInfo(
                            type = when (NativePlatform.current) {
                                // Each KotlinPlatform case maps to a label. Desktop.Other is
                                // matched with is because it is a type, while the other cases are
                                // compared by equality. For example, a Mac desktop yields "macOS"
                                // and any unlisted desktop yields "Desktop".
                                KotlinPlatform.Android -> "Android"
                                KotlinPlatform.Desktop.Linux -> "Linux"
                                KotlinPlatform.Desktop.Mac -> "macOS"
                                KotlinPlatform.Desktop.Win -> "Windows"
                                is KotlinPlatform.Desktop.Other -> "Desktop"
                                KotlinPlatform.Ios -> "iOS"
                            },
                            manufacturer = NativePlatform.manufacturer ?: "Unknown",
                            model = NativePlatform.modelName ?: "Unknown",
                        ),
                        null,
                        segmentApiConfig = SegmentApiConfig(
                            baseUrl = Url(backendConfig.analyticsBaseUrl),
                            writeKey = "YOUR_SEGMENT_WRITE_KEY",
                        ),
                    )
                }

                // The analytics instance is initialised with the settings above and the shared
                // HttpClient. It uses the same database folder as the client module, and enabled
                // is fixed to true.
                single<Analytics> {
                    Analytics.init(
                        settings = get<AnalyticsSettings>(),
                        client = get<HttpClient>(),
                        databasePath = appSettings.databaseFolder,
                        workManagerFactory = get<WorkManagerInstanceFactory>(),
                        enabled = true,
                    )
                }

                // Flags persist to flags.pb in the user data folder through the shared file
                // system.
                single<PersistentFlags> {
                    PersistentFlags(file = appSettings.userDataFolder.resolve("flags.pb"), fileSystem = appSettings.fileSystem)
                }

                // Registered under CepApi so consumers depend on the interface while requests go
                // through the shared HttpClient.
                single<CepApi> {
                    ViaCepApi(
                        client = get<HttpClient>(),
                        baseUrl = Url("https://viacep.com.br/ws/"),
                    )
                }
            }
}

/**
 * Holds caches, auth, preferences and downloaders. locale is used only by AppPreferences, and
 * packageName only by AuthenticationManagerImpl.
 */
private fun sharedModuleDefinitions(
    locale: Locale,
    packageName: String,
    appSettings: InpulseSettings,
) = module {
    single<FileCache> {
        // The anonymous ForwardingFileSystem subclass overrides nothing, so every call is
        // delegated unchanged to the settings file system.
        val filesSystem = object : ForwardingFileSystem(appSettings.fileSystem) {}
        // The limit is 200 × 1024 × 1024 = 209,715,200 bytes, stored under cacheData/lru.
        DiskLruFileCache(
            directory = appSettings.cacheData.resolve("lru"),
            fileSystem = filesSystem,
            maxSize = 200L * 1024 * 1024, // 200 MiB
        )
    }
    // This cache, the Espressif pattern provider and the telemedicine ECG downloader all resolve
    // the same FileCache instance, so they share one size limit.
    single<EcgAnalysisFileCache> {
        EcgAnalysisFileCache(fileCache = get<FileCache>())
    }
    // singleOf uses the constructor reference, so Koin fills DevicesHolder's parameters from the
    // graph.
    singleOf(::DevicesHolder)
    // Registered as DataStore<*>. Koin keys definitions by class, so the untyped get() for
    // authTokenStore below resolves to this store. The token file path under appData is supplied
    // lazily by the trailing lambda.
    single<DataStore<*>> {
        authenticationDataStore(
            fileSystem = appSettings.fileSystem,
        ) { appSettings.appData.resolve("auth.token") }
    }
    // createdAtStart makes Koin build this when the container starts rather than on first request,
    // so the refresh begins early. The definition returns without waiting for the refresh, which
    // runs in GlobalScope. The bind makes requests for EspressifBtMacPatternProvider receive this
    // same instance.
    single<RemoteEspressifBtMacPatternProvider>(createdAtStart = true) {
        RemoteEspressifBtMacPatternProvider(fileCache = get<FileCache>(), downloader = get<FileDownloader>()).also {
            // Fetch the remote patterns in the background
            GlobalScope.launch { it.refresh() }
        }
    }.bind(EspressifBtMacPatternProvider::class)

    // A single AuthenticationManagerImpl instance is exposed under its own type and the two bound
    // interfaces. Token refreshing and authentication state therefore live in one object.
    single<AuthenticationManagerImpl> {
        AuthenticationManagerImpl(
            api = get<OidcApi>(),
            authTokenStore = get(),
            packageName = packageName,
        )
    }.apply {
        // bind is applied to the definition that single returns, adding extra lookup types to the
        // same instance.
        bind(AccessTokenRefresher::class)
        bind(AuthenticationManager::class)
    }

    single<RootViewModel> { RootViewModel() }

    single<OrganizationCreationEventBus> { OrganizationCreationEventBus() }

    // Preferences are stored in app.preferences_pb under appData, using the locale handed to
    // applicationModules.
    single<AppPreferences> {
        AppPreferences(
            locale = locale,
            preferences = appSettings.appData.resolve("app.preferences_pb"),
        )
    }
    singleOf(::ChartSettingsViewModel)

    // The organization downloaders write into the same record and ECG analysis folders the client
    // module received, and they consult ClientDataRepository for their data.
    single<OrganizationObjectStorageRecordDataDownloader> {
        OrganizationObjectStorageRecordDataDownloader(
            appRecordsFolder = appSettings.recordDataFolder,
            downloader = get<FileDownloader>(),
            dataStoreClientRepository = get<ClientDataRepository>(),
            fileSystem = appSettings.fileSystem,
        )
    }

    single<OrganizationObjectStorageEcgAnalysisDownloader> {
        OrganizationObjectStorageEcgAnalysisDownloader(
            appEcgAnalysisFolder = appSettings.ecgAnalysisFolder,
            dataStoreClientRepository = get<ClientDataRepository>(),
            downloader = get<FileDownloader>(),
            fileSystem = appSettings.fileSystem,
        )
    }

    // Both telemedicine record downloaders target recordDataTelemedFolder, kept apart from the
    // organization recordDataFolder.
    single<TelemedicineObjectStorageRecordDataDownloader> {
        TelemedicineObjectStorageRecordDataDownloader(
            downloader = get<FileDownloader>(),
            recordDataTelemedFolder = appSettings.recordDataTelemedFolder,
            fileSystem = appSettings.fileSystem,
        )
    }

    single<TelemedicineIncloudRecordDataDownloader> {
        TelemedicineIncloudRecordDataDownloader(
            incloudApi = get<IncloudApi>(),
            telemedRecordDataFolder = appSettings.recordDataTelemedFolder,
        )
    }

    // Telemedicine ECG analyses go into EcgAnalysisFileCache rather than a folder, so they fall
    // under the shared LRU cache's size limit.
    single<TelemedicineObjectStorageEcgAnalysisDownloader> {
        TelemedicineObjectStorageEcgAnalysisDownloader(
            downloader = get<FileDownloader>(),
            fileCache = get<EcgAnalysisFileCache>(),
        )
    }

    // One bus per container, so every publisher and subscriber that resolves it reaches the same
    // instance.
    singleOf(::EcgAnalysisEventBus)
}
