/*
 * Builds the Koin dependency graph for the app from one InpulseSettings value. applicationModules
 * joins the client, acquisition, analysis, device-locating, firmware, registration, chat and
 * telemedicine modules with the shared definitions and a module of app-wide singletons, returning
 * them as one list. sharedModuleDefinitions wires caches, authentication, downloaders, view models
 * and PDF assemblers against the folders and file system held by the same settings. Definitions
 * reach each other through get() at resolution time, so a type asked for in one module can be
 * declared in any other module of the returned list.
 */
package vet.inpulse.app

import androidx.datastore.core.DataStore
import io.ktor.client.HttpClient
import io.ktor.http.Url
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import okio.ForwardingFileSystem
import org.koin.core.module.Module
import vet.inpulse.app.shared.utils.keyedFactory
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.binds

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
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.app.chat.chatKoinModules
import vet.inpulse.app.devicePicker.locateDeviceKoinModule
import vet.inpulse.app.firmwareUpdate.firmwareUpdateKoinModule
import vet.inpulse.app.lifecycle.AppCloseGuard
import vet.inpulse.app.logs.viewModels.LogViewModel
import vet.inpulse.app.phrase_bank.service.UserPhraseBankHandler
import vet.inpulse.app.phrase_bank.service.UserPhraseBankHandlerImpl
import vet.inpulse.app.registration.registrationKoinModules
import vet.inpulse.app.root.notifications.NotificationRepositoryProvider
import vet.inpulse.app.root.viewModels.OrganizationCreationEventBus
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.settings.PersistentFlags
import vet.inpulse.app.settings.viewModels.AudioSettingsViewModel
import vet.inpulse.app.settings.viewModels.ChartSettingsViewModel
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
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
import vet.inpulse.app.shared.pdf.anesthetic.AnestheticReportPdfModelAssembler
import vet.inpulse.app.shared.pdf.anesthetic.impl.AnestheticReportPdfModelAssemblerImpl
import vet.inpulse.app.shared.pdf.nibp.NibpReportPdfModelAssembler
import vet.inpulse.app.shared.pdf.nibp.impl.NibpReportPdfModelAssemblerImpl
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.DevicesHolder
import vet.inpulse.app.telemedicineCenter.telemedicineModules
import vet.inpulse.core.client.clientKoinModule
import vet.inpulse.core.client.apis.AccessTokenRefresher
import vet.inpulse.core.client.apis.CepApi
import vet.inpulse.core.client.apis.OidcApi
import vet.inpulse.core.client.apis.impl.ViaCepApi
import vet.inpulse.core.client.phraseBank.PhraseBankHandler
import vet.inpulse.core.client.shared.cache.DiskLruFileCache
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDataBuilder
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.miroza.core.device.types.bt_macs.EspressifBtMacPatternProvider
import vet.inpulse.miroza.core.device.types.bt_macs.RemoteEspressifBtMacPatternProvider
import vet.inpulse.notifier.repository.AppLifecycleSource
import vet.inpulse.notifier.repository.FcmTokenProvider
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.Locale
import vet.inpulse.shared.models.NativePlatform

/**
 * Returns the combined module list for Koin to load; packageName is only handed on to
 * AuthenticationManagerImpl, and locale feeds both the client module and AppPreferences.
 */
@OptIn(ExperimentalUuidApi::class, ExperimentalTime::class)
fun applicationModules(
    appSettings: InpulseSettings,
    locale: Locale = Locale.default,
    packageName: String = "vet.inpulse.app"
): List<Module> {
    // The same backendConfig supplies the client URLs here and is also registered as a singleton
    // below, so NotificationRepositoryProvider reads identical values.
    val backendConfig = appSettings.backendConfig
    // Each Url is parsed here, while the list is being built, not later when Koin resolves a
    // definition. The version string passed here and the one in AppInfo are separate literals, so
    // both must change together.
    return clientKoinModule(
        datasyncApiUrl = Url(backendConfig.datasyncApiUrl),
        pdfGeneratorApiUrl = Url(backendConfig.pdfGeneratorApiUrl),
        objectStorageBaseUrl = Url(backendConfig.objectStorageUrl),
        incloudUrl = Url(backendConfig.incloudApiUrl),
        databaseFolder = appSettings.databaseFolder,
        ecgAnalysisFolder = appSettings.ecgAnalysisFolder,
        recordDataFolder = appSettings.recordDataFolder,
        phraseBankFolder = appSettings.phraseBankFolder,
        locale = locale,
        appVersion = "26.4.4",
        fileSystem = appSettings.fileSystem
    ) + appAcquisitionKoinModule(
        userDataFolder = appSettings.userDataFolder,
        fileSystem = appSettings.fileSystem
    ) + analysisKoinModule(appSettings) + sharedModuleDefinitions(locale, packageName, appSettings) + locateDeviceKoinModule() + firmwareUpdateKoinModule(appSettings.cacheData) + registrationKoinModules() + chatKoinModules() + telemedicineModules(appSettings) +  module {
        // Registered here but fetched with get<BackendConfig>() in sharedModuleDefinitions, which
        // works because Koin resolves across all loaded modules regardless of their order in the
        // list.
        single<BackendConfig> { backendConfig }
        single<InpulseSettings> { appSettings }
        single<LogViewModel> { LogViewModel() }
        // The key is cast with as String, so calling the factory with a key of any other type
        // throws ClassCastException.
        keyedFactory<UserPhraseBankHandler> { userId -> UserPhraseBankHandlerImpl(userId as String, get<PhraseBankHandler>()) }
        // The session id and start time are fixed when this singleton is first created, so one
        // Koin instance reports a single analytics session, and any OS or device field that is
        // null is sent as "Unknown".
        single<AnalyticsSettings> {
            AnalyticsSettings(
                app = AppInfo("INpulse One", "26.4.4"),
                session = SessionInfo(Uuid.random().toString(), Clock.System.now()),
                os = OsInfo(
                    NativePlatform.osName ?: "Unknown",
                    NativePlatform.osVersion ?: "Unknown"
                ),
                device = DeviceInfo(
                    NativePlatform.current.let {
                        // Because the when is used as a value it must cover every KotlinPlatform
                        // case, so adding a platform subtype requires a branch here; Other is
                        // matched with is, since it is a type rather than a single object.
                        when (it) {
                            KotlinPlatform.Android -> "Android"
                            KotlinPlatform.Desktop.Linux -> "Linux"
                            KotlinPlatform.Desktop.Mac -> "macOS"
                            KotlinPlatform.Desktop.Win -> "Windows"
                            KotlinPlatform.Ios -> "iOS"
                            is KotlinPlatform.Desktop.Other -> "Desktop"
                        }
                    },
                    NativePlatform.manufacturer ?: "Unknown",
                    NativePlatform.modelName ?: "Unknown"
                ),
                null,
                apiConfig = SegmentApiConfig(
                    basePath = Url(backendConfig.analyticsBaseUrl),
                    writeKey = "YOUR_SEGMENT_WRITE_KEY"
                )
            )
        }
        // Analytics is initialised with the shared HttpClient and the database folder, and
        // resolution fails on first use if no loaded module provides WorkManagerInstanceFactory.
        single<Analytics> { get<AnalyticsSettings>().let { settings -> Analytics.init(settings, get<HttpClient>(), appSettings.databaseFolder, get<WorkManagerInstanceFactory>(), logHttp = true) } }
        // Flags persist in flags.pb under the user data folder, through the configured file
        // system.
        single<PersistentFlags> { PersistentFlags(appSettings.userDataFolder.resolve("flags.pb"), fileSystem = appSettings.fileSystem) }
        // The CEP lookup uses a fixed base URL that does not come from backendConfig.
        single<CepApi> { ViaCepApi(httpClient = get(), baseUrl = Url("https://viacep.com.br/ws/")) }
    }
}

/**
 * Definitions built from the settings' folders; each is created lazily on first get(), except the
 * Espressif pattern provider.
 */
private fun sharedModuleDefinitions(locale: Locale, packageName: String, settings: InpulseSettings) = module {
    single<vet.inpulse.shared.repository.FileCache> {
        // The anonymous subclass overrides nothing, so every call passes straight through to
        // settings.fileSystem.
        val filesSystem = object : ForwardingFileSystem(settings.fileSystem) {}
        // The limit is 200 × 1024 × 1024 = 209,715,200 bytes; the L suffixes keep the
        // multiplication in Long.
        DiskLruFileCache(
            folder = settings.cacheData.resolve("lru"),
            fileSystem = filesSystem,
            size = (200L * 1024L * 1024L)
        )
    }

    // Wraps the same FileCache singleton, so cached ECG analyses share the 200 MiB budget of the
    // lru folder.
    single<EcgAnalysisFileCache> {
        EcgAnalysisFileCache(get<vet.inpulse.shared.repository.FileCache>())
    }

    singleOf(::DevicesHolder)

    // Declared as DataStore<*>, yet the lookup below asks for DataStore<Authentication>; Koin
    // matches definitions by class, not by type arguments, so this definition serves it, and a
    // second DataStore definition would collide with it.
    single<DataStore<*>> {
        // The lambda supplies the token file path, auth.token under the app data folder.
        authenticationDataStore(fileSystem = settings.fileSystem) {
            settings.appData.resolve("auth.token")
        }
    }

    // One instance is bound to three types, so token refresh and the authentication manager share
    // the same stored credentials.
    single<AuthenticationManagerImpl> {
        AuthenticationManagerImpl(
            oidcApi = get<OidcApi>(),
            dataStore = get<DataStore<Authentication>>(),
            packageName = packageName
        )
    } binds arrayOf(AccessTokenRefresher::class, AuthenticationManager::class)

    // The services are resolved once, when the guard is built, but each lambda reads .value when
    // it is called, so it reports the current state: true while any acquisition or analysis is in
    // progress.
    single<AppCloseGuard> { 
        val acquisitionService = get<AcquisitionService>()
        val analysisManager = get<EcgAnalysisServiceManager>()
        AppCloseGuard(
            listOf(
                { acquisitionService.currentAcquisitions.value.isNotEmpty() },
                { analysisManager.currentAnalyses.value.isNotEmpty() }
            )
        )
    }

    // createdAtStart builds this instance when Koin starts, which triggers the pattern update
    // early; bind makes EspressifBtMacPatternProvider lookups return the same object.
    single<RemoteEspressifBtMacPatternProvider>(createdAtStart = true) {
        val patternsProvider = RemoteEspressifBtMacPatternProvider(
            cache = get(),
            downloader = get()
        )
        // The update runs asynchronously in GlobalScope, so the provider is returned, and can be
        // read, before the download finishes.
        GlobalScope.launch { patternsProvider.updateEspressifBtMacPatterns() }

        patternsProvider
    }.bind<EspressifBtMacPatternProvider>()

    // getOrNull passes null for the FCM token and lifecycle sources when no module declares them,
    // instead of failing resolution.
    single<NotificationRepositoryProvider> {
        NotificationRepositoryProvider(
            httpClient = get<HttpClient>(),
            authenticationManager = get<AuthenticationManager>(),
            settings = settings,
            backendConfig = get<BackendConfig>(),
            fcmTokenProvider = getOrNull<FcmTokenProvider>(),
            lifecycleProvider = getOrNull<AppLifecycleSource>()
        )
    }
    // One RootViewModel for the whole app, shared by every caller of get.
    single<RootViewModel> { 
        RootViewModel()
    }

    // Application-scoped UI Event Bus
    single<OrganizationCreationEventBus> { OrganizationCreationEventBus() }
    
    // Preferences persist in app.preferences_pb under the app data folder, with locale used as the
    // default.
    single<AppPreferences> { AppPreferences(defaultLocale = locale, preferencesFilePath = settings.appData.resolve("app.preferences_pb")) }

    // singleOf resolves every constructor parameter with get(), so each parameter type must be
    // declared in some loaded module.
    singleOf(::ChartSettingsViewModel)
    singleOf(::AudioSettingsViewModel)

    // Organization record data goes to recordDataFolder, while the telemedicine downloaders use
    // recordDataTelemedFolder, keeping the two sets of files apart.
    single<OrganizationObjectStorageRecordDataDownloader> {
        OrganizationObjectStorageRecordDataDownloader(
            recordDataFolder = settings.recordDataFolder,
            fileDownloader = get(),
            clientRepository = get(),
            fileSystem = settings.fileSystem
        )
    }

    single<OrganizationObjectStorageEcgAnalysisDownloader> {
        OrganizationObjectStorageEcgAnalysisDownloader(
            ecgAnalysisFolder = settings.ecgAnalysisFolder,
            repo = get(),
            fileDownloader = get(),
            fileSystem = settings.fileSystem
        )
    }

    single<TelemedicineObjectStorageRecordDataDownloader> {
        TelemedicineObjectStorageRecordDataDownloader(
            fileDownloader = get(),
            recordDataFolder = settings.recordDataTelemedFolder,
            fileSystem = settings.fileSystem,
        )
    }

    // Shares recordDataTelemedFolder with the object-storage telemedicine downloader above, so
    // both fill the same folder.
    single<TelemedicineIncloudRecordDataDownloader> {
        TelemedicineIncloudRecordDataDownloader(
            api = get(),
            recordDataFolder = settings.recordDataTelemedFolder
        )
    }

    single<TelemedicineObjectStorageEcgAnalysisDownloader> {
        TelemedicineObjectStorageEcgAnalysisDownloader(
            fileDownloader = get(),
            fileCache = get()

        )
    }

    // A single bus instance, so events published by one component reach subscribers anywhere in
    // the app.
    singleOf(::EcgAnalysisEventBus)

    // The system time zone is read once, when the assembler is created, so a later change of zone
    // does not reach this instance; the same holds for the anesthetic assembler below.
    single<NibpReportPdfModelAssembler> {
        NibpReportPdfModelAssemblerImpl(get<StringsRepository>(), TimeZone.currentSystemDefault())
    }
    single<AnestheticReportPdfModelAssembler> {
        AnestheticReportPdfModelAssemblerImpl(get<StringsRepository>(), TimeZone.currentSystemDefault(), get<AnestheticReportDataBuilder>())
    }
}
