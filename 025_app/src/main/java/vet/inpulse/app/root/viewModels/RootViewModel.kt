/*
 * Acts as the root screen model: it turns authentication and access-option changes into a single
 * view state and switches the client database to the selected organization before publishing that
 * state. The organization id derived from the view state selects per-organization sync progress
 * and last-sync time, and these feed the pending-changes flag. Notification flows follow whichever
 * notification repository the provider currently exposes. Three collectors start in `init` and run
 * for the model's lifetime: organization-creation events, the authentication/access pair, and
 * access-option changes. User actions cover language, notifications, sync, access changes guarded
 * by the close guard, platform-specific sign-out and a single-flight token refresh.
 */
package vet.inpulse.app.root.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import vet.inpulse.app.analysis.ecg.services.AnalysisWindowEvent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.app.appLogModule
import vet.inpulse.app.lifecycle.AppCloseGuard
import vet.inpulse.app.root.notifications.NotificationRepositoryProvider
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.auth.toAccessOption
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.app.shared.data.LanguageOptions.Companion.toLocale
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.sync.SyncStarter
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.client.cloudSync.SyncManager
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.notifier.Notification
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import vet.inpulse.shared.utils.toUuid

/**
 * `emitNotification` calls in this class go to the delegated `DefaultNotificationProducer`, so
 * failures are shown as `RootNotification` values and are not thrown.
 */
class RootViewModel : KoinComponent, ScreenModel, NotificationProducer<RootNotification> by DefaultNotificationProducer<RootNotification>(1) {

    internal val logger: LoggerInterface = appLogModule.getLogger(this::class)

    private val acquisitionService: AcquisitionService by inject()
    private val ecgAnalysisServiceManager: EcgAnalysisServiceManager by inject()
    internal val authenticationManager: AuthenticationManager by inject()
    private val appCloseGuard: AppCloseGuard by inject()
    internal val syncStarter: SyncStarter by inject()
    private val syncManager: SyncManager by inject()
    internal val database: ClientDataRepository by inject()
    private val orgCreationEvents: OrganizationCreationEventBus by inject()
    private val appPreferences: AppPreferences by inject()
    private val notificationRepositoryProvider: NotificationRepositoryProvider by inject()
    /**
     * A second `AppPreferences` injection. `languageOptions` and `changeLanguage` use this one,
     * while `currentLocaleTag` reads `appPreferences`.
     */
    private val preferencesVM: AppPreferences by inject()

    /**
     * Compares only the language part of each option's locale with the preference, so region
     * differences are ignored. A language that matches no entry falls back to `PT`. Eager sharing
     * keeps it current from construction.
     */
    val languageOptions: StateFlow<LanguageOptions> = preferencesVM.locale
        .map { language ->
            LanguageOptions.entries.find { l ->
                val lang = l.toLocale()
                lang.language == language.language
            } ?: LanguageOptions.PT
        }
        .stateIn(
            scope = screenModelScope,
            started = SharingStarted.Eagerly,
            initialValue = LanguageOptions.PT,
        )

    val newAcquisitions: SharedFlow<RecordRef> = acquisitionService.newAcquisitions

    val analysisWindowEvents: SharedFlow<AnalysisWindowEvent> = ecgAnalysisServiceManager.analysisWindowEvents

    /**
     * Internal rather than private, so code in the module outside this class can also write the
     * state.
     */
    internal val _viewState: MutableStateFlow<RootViewState> = MutableStateFlow(RootViewState.Loading)
    val viewState = _viewState.asStateFlow()

    /**
     * UUID of the selected organization, or `null` when no organization access is selected.
     */
    private val currentOrgId: StateFlow<Uuid?> = viewState
        .map { state ->
            ((state as? RootViewState.Authenticated.AccessSelected)?.selected as? AccessOption.Organization)
                ?.id
                ?.toUuid()
        }
        .stateIn(
            scope = screenModelScope,
            started = SharingStarted.Eagerly,
            initialValue = null,
        )

    /**
     * The combine looks up the current organization's progress flow in the map, and
     * `flatMapLatest` switches to it, dropping the previous organization's flow. No selected
     * organization, or no entry for it, yields `Idle`.
     */
    val syncStatus: StateFlow<SyncProgress> = combine(
        syncStarter.syncProgress,
        currentOrgId,
    ) { progress, orgId ->
        orgId?.let { progress[it] }
    }.flatMapLatest { progress ->
        progress ?: flowOf(SyncProgress.Idle)
    }.stateIn(
        scope = screenModelScope,
        started = SharingStarted.Eagerly,
        initialValue = SyncProgress.Idle,
    )

    /**
     * Yields the recorded sync time of the selected organization. It is null when no organization
     * is selected or it has no entry, and `hasPendingChanges` then reports true.
     */
    val lastSyncedAt: StateFlow<Instant?> = combine(
        syncManager.lastSync,
        currentOrgId,
    ) { lastSync, orgId ->
        if (orgId != null) {
            lastSync[orgId]
        } else {
            null
        }
    }
        .stateIn(
            scope = screenModelScope,
            started = SharingStarted.Eagerly,
            initialValue = null,
        )

    // Compares the most recent local mutation against `lastSyncedAt`; without a known
    // sync time, local data counts as pending.
    val hasPendingChanges: StateFlow<Boolean> = combine(
        database.observeMaxLastModified(),
        lastSyncedAt,
    ) { maxLastModified, lastSync ->
        if (lastSync == null) {
            return@combine true
        }

        // A local change newer than the start of the last sync has not been sent yet
        maxLastModified != null && maxLastModified > lastSync
    }.stateIn(
        scope = screenModelScope,
        started = SharingStarted.Eagerly,
        initialValue = true,
    )

    /**
     * With no current repository the list is empty. `WhileSubscribed(5_000)` keeps the repository
     * observation running for five seconds after the last collector leaves, so brief UI
     * re-subscriptions do not restart it.
     */
    val notificationList: StateFlow<List<Notification>> =
        notificationRepositoryProvider.current
            .flatMapLatest { repo -> repo?.observeAll() ?: flowOf(emptyList()) }
            .stateIn(
                scope = screenModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = emptyList(),
            )

    /**
     * Collecting the ids into a set removes duplicates, so the count below counts each id once.
     */
    val unseenNotificationIds: StateFlow<Set<UInt>> =
        notificationRepositoryProvider.current
            .flatMapLatest { repo -> repo?.observeUnseen()?.map { unseen -> unseen.map { it.id } } ?: flowOf(emptyList()) }
            .map { it.toSet() }
            .stateIn(
                scope = screenModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = emptySet(),
            )

    /**
     * Derived from the id set, so it stays consistent with `unseenNotificationIds` and drops to 0
     * when no repository is current.
     */
    val unseenNotificationCount: StateFlow<Int> = unseenNotificationIds
        .map { it.size }
        .stateIn(
            scope = screenModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = 0,
        )

    // Language tag of the current app locale.
    val currentLocaleTag: StateFlow<String> = appPreferences.locale
        .map { it.language }
        .stateIn(
            scope = screenModelScope,
            started = SharingStarted.Eagerly,
            initialValue = appPreferences.locale.value.language,
        )

    // Token-refresh state. `refreshJob` guards against concurrent refreshes;
    // `isRefreshingToken` reports whether a refresh is in flight.
    private var refreshJob: Job? = null
    /**
     * Set to true for the whole refresh coroutine and reset after it finishes, whether the refresh
     * succeeded or failed.
     */
    private val _isRefreshingToken = MutableStateFlow(false)
    val isRefreshingToken = _isRefreshingToken.asStateFlow()

    /**
     * Each launch collects a flow that does not complete on its own, so the three run concurrently
     * until `screenModelScope` is cancelled.
     */
    init {
        logger.d { "loading RootViewModel" }

        screenModelScope.launch {
            orgCreationEvents.events.collect { newOrgId ->
                onNewOrganizationCreated(newOrgId)
            }

        }

        screenModelScope.launch {
            // Starts every model lifetime in `Loading` until the first authentication/access pair
            // has been handled.
            _viewState.update { RootViewState.Loading }

            logger.d { "initializing database" }
            // Force database Koin dependency bootstrap to ensure singleton creation.
            get<ClientDataRepository>()

            // `distinctUntilChanged` compares the pair, so re-emitting an equal authentication and
            // option does not switch the database or rebuild the state again.
            combine(
                authenticationManager.currentAuthentication,
                authenticationManager.currentAccessOption,
            ) { auth, option ->
                auth to option
            }
                .distinctUntilChanged()
                .collect { (currentAuth, currentOption) ->
                    when (currentAuth) {
                        is Authentication.Valid -> {
                            // One option per organization, plus a single telemedicine entry. For
                            // example, two organizations and three centers give three options.
                            val options = buildList {
                                addAll(currentAuth.organizations.map { it.toAccessOption() })
                                // All telemedicine centers share one access option.
                                if (currentAuth.telemedicineCenters.isNotEmpty()) add(AccessOption.TelemedicineCenter)
                            }
                            // Only an organization access opens an organization database; any
                            // other option, or none, switches to no organization. The view state
                            // follows only a successful switch.
                            val orgId = (currentOption as? AccessOption.Organization)?.id?.toUuid()
                            // The switch returns a `Result`. Every authenticated view state is
                            // published only inside `onSuccess`, so the UI never shows an access
                            // whose database failed to open.
                            database.changeOrganization(orgId)
                                .onSuccess {
                                    // Order matters: with no options, `NoAccessOptions` wins even
                                    // if an option is stored. A null option asks for selection.
                                    // Any other option, including the telemedicine center, becomes
                                    // `AccessSelected`.
                                    when {
                                        options.isEmpty() -> _viewState.update {
                                            RootViewState.Authenticated.NoAccessOptions(currentAuth.name, currentAuth.username)
                                        }
                                        currentOption == null -> _viewState.update {
                                            RootViewState.Authenticated.SelectAccess(currentAuth.name, currentAuth.username, options)
                                        }
                                        else -> _viewState.update {
                                            RootViewState.Authenticated.AccessSelected(
                                                personName = currentAuth.name,
                                                email = currentAuth.username,
                                                avatarUrl = currentAuth.avatarUrl,
                                                options = options,
                                                selected = currentOption,
                                            )
                                        }
                                    }
                                    // Runs after the state update and only for organization
                                    // access. It calls the starter directly, bypassing the
                                    // view-state check in `startSync()`.
                                    if (orgId != null) syncStarter.startSync()
                                }
                                .onFailure { exception ->
                                    logger.e(exception) { "Failed to change database" }
                                    emitNotification(RootNotification.FailedToChangeDatabase)
                                    // A failed switch falls back to `Anonymous`, even though the
                                    // authentication is still valid.
                                    _viewState.update { RootViewState.Anonymous }
                                }
                        }
                        is Authentication.Anonymous -> {
                            _viewState.update { RootViewState.Anonymous }
                        }
                        // `null` means authentication is still being resolved, so the loading
                        // state is kept.
                        null -> {
                            _viewState.update { RootViewState.Loading }
                        }
                    }
                }
        }

        screenModelScope.launch {
            // The collector receives this model, so access-option changes are handled with access
            // to its members.
            authenticationManager.onAccessOptionChanged.collect(AccessOptionCollector(this@RootViewModel))
        }

    }

    /**
     * Only writes the preference. `languageOptions` and `currentLocaleTag` update from the
     * preference flow.
     */
    fun changeLanguage(language: LanguageOptions) {
        preferencesVM.setLocale(language.toLocale())
    }

    fun markNotificationAsRead(id: UInt) {
        screenModelScope.launch {
            // Does nothing when no repository is current. The same holds for the two methods
            // below.
            notificationRepositoryProvider.current.value?.markSeen(id)
        }
    }

    fun markAllNotificationsAsRead() {
        screenModelScope.launch {
            notificationRepositoryProvider.current.value?.markAllSeen()
        }
    }

    fun clearNotifications() {
        screenModelScope.launch {
            notificationRepositoryProvider.current.value?.clear()
        }
    }

    fun startSync() {

        // No-op unless the user is authenticated and has the organization mode selected.
        val isAuthenticated = authenticationManager.currentAuthentication.value is Authentication.Valid
        // Reads the published view state, so a call made before the collector has published
        // `AccessSelected` for an organization is ignored.
        val hasOrgOption = (viewState.value as? RootViewState.Authenticated.AccessSelected)
            ?.selected is AccessOption.Organization
        if (!isAuthenticated || !hasOrgOption) return
        syncStarter.startSync()
    }

    fun cancelSync() {
        syncStarter.cancelSync()
    }

    fun forceSync() {
        screenModelScope.launch {
            // `database.forceSync()` completes first. `startSync()` then applies its usual checks,
            // so outside organization access only the database step runs.
            database.forceSync()
            startSync()
        }
    }

    /**
     * Handles a newly created organization by switching to it when it already appears in the
     * current authentication. Otherwise the view falls back to the earlier state.
     */
    internal fun onNewOrganizationCreated(newOrgId: Uuid) {
        screenModelScope.launch {
            // Entering `Loading` here hides the previous access while the switch is pending. The
            // new state comes from the init collector once the access option changes; if no change
            // is made, the previous state is restored.
            val previousState = _viewState.value
            _viewState.update { RootViewState.Loading }

            val currentAuth = authenticationManager.currentAuthentication.value

            if (currentAuth is Authentication.Valid) {
                // The id must already be in the current authentication's organizations. If it is
                // not there, no switch happens and the previous state is restored.
                val newOrgMetadata = currentAuth.organizations.find { it.id.toUuid() == newOrgId }

                val newOrgOption = newOrgMetadata?.toAccessOption()
                if (newOrgOption != null) {
                    // Checked before `changeAccess`, which applies the same guard. If the guard
                    // refuses, `changeAccess` only emits a notification, so the earlier state must
                    // be restored below.
                    val refused = appCloseGuard.hasBlockingWork()
                    changeAccess(newOrgOption)
                    if (!refused) return@launch
                }
            }
            // `compareAndSet` restores only while the state is still `Loading`. If the init
            // collector has already published a new state, that state is kept.
            _viewState.compareAndSet(RootViewState.Loading, previousState)
        }
    }

    fun changeAccess(accessOption: AccessOption) {
        // Checked synchronously, so a refused change produces only a notification and launches no
        // coroutine.
        if (appCloseGuard.hasBlockingWork()) {
            emitNotification(RootNotification.ChangeAccessNotAvailable)
            return
        }

        screenModelScope.launch {
            // The resulting view state comes from the init collector reacting to the new access
            // option, not from this call.
            authenticationManager.changeAccessOption(accessOption)
        }
    }

    fun signOut() {
        screenModelScope.launch {
            // Desktop signs out and then closes the app. Other platforms start a sign-out and
            // handle only its failure here.
            when (NativePlatform.current) {
                is KotlinPlatform.Desktop -> {
                    authenticationManager.signOutDesktop()
                        .onSuccess {
                            logger.d { "Closing the application in 1s." }
                            // Closes the app one second after a successful desktop sign-out,
                            // matching the log message above.
                            appCloseGuard.requestClose(delay = 1.seconds)

                        }.onFailure {
                            emitNotification(RootNotification.FailedToSignOut)
                        }
                }
                else -> {
                    authenticationManager.startSignOutMobile()
                        .onFailure { error ->
                            logger.w { "refreshToken error: ${error.stackTraceToString()}" }
                            // A failure to start a mobile sign-out is reported as a connection
                            // problem.
                            emitNotification(RootNotification.VerifyConnection)
                        }
                }
            }
        }
    }

    fun refreshToken() {
        // A refresh already in flight makes further calls return at once, so only one refresh runs
        // at a time.
        if (refreshJob != null) return

        refreshJob = screenModelScope.launch {
            _isRefreshingToken.update { true }

            authenticationManager.refreshToken()
                .onFailure { error ->
                    logger.w { "refreshToken error: ${error.stackTraceToString()}" }
                    // A failed refresh is logged and reported as a connection problem. The flags
                    // below are still reset.
                    emitNotification(RootNotification.VerifyConnection)
                }

            _isRefreshingToken.update { false }
            // Cleared at the end of the coroutine, so a later call can start a new refresh.
            refreshJob = null
        }
    }

}
