/*
 * Maps the authentication manager's current authentication and access option into a RootViewState,
 * and uses that state to decide when cloud sync may run and what sync progress the UI sees. One
 * init coroutine collects authentication changes into _viewState. Another calls startSync whenever
 * the access option changes. Access changes, sign-out and token refresh run in screenModelScope
 * and report failures as notifications.
 */
package vet.inpulse.app.root.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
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
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import vet.inpulse.app.appLogModule
import vet.inpulse.app.analysis.ecg.services.AnalysisWindowEvent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.sync.SyncStarter
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import kotlin.uuid.Uuid

class RootViewModel : KoinComponent, ScreenModel, NotificationProducer<RootNotification> by DefaultNotificationProducer<RootNotification>(1) {
    private val acquisitionService: AcquisitionService by inject()
    private val ecgAnalysisServiceManager: EcgAnalysisServiceManager by inject()
    internal val authenticationManager: AuthenticationManager by inject()
    internal val syncStarter: SyncStarter by inject()
    internal val database: ClientDataRepository by inject()
    internal val logger = appLogModule.getLogger(parentClassName = this::class)

    private val newAcquisitions: SharedFlow<RecordRef> = acquisitionService.newAcquisitions

    private val analysisWindowEvents: SharedFlow<AnalysisWindowEvent> = ecgAnalysisServiceManager.analysisWindowEvents

    /**
     * Starts as Loading. Within this class, only the init collector writes it after that.
     */
    internal val _viewState: MutableStateFlow<RootViewState> = MutableStateFlow(RootViewState.Loading)

    private val viewState: StateFlow<RootViewState> = _viewState.asStateFlow()

    /**
     * Holds the organisation id only while an Organization access is selected. Loading,
     * NotAuthenticated, NoAccessSelected and any non-organisation selection all give null.
     */
    private val currentOrgId: StateFlow<Uuid?> = viewState
        .map { state ->
            ((state as? RootViewState.Authenticated.AccessSelected)?.selected as? AccessOption.Organization)?.id
        }
        .stateIn(screenModelScope, SharingStarted.Eagerly, null)

    private val _mustCloseApp: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val mustCloseApp: StateFlow<Boolean> = _mustCloseApp.asStateFlow()

    /**
     * Progress passes through only while currentOrgId is non-null; otherwise the UI sees Idle. For
     * example, if sync is reporting progress and the user switches to a non-organisation access,
     * orgId becomes null and syncStatus drops to Idle even though syncProgress itself has not
     * changed.
     */
    private val syncStatus: StateFlow<SyncProgress> = combine(
        flow = syncStarter.syncProgress,
        flow2 = currentOrgId,
        transform = { progress, orgId -> orgId?.let { progress } }
    )
        .flatMapLatest { progress -> flowOf(progress ?: SyncProgress.Idle) }
        .stateIn(screenModelScope, SharingStarted.Eagerly, SyncProgress.Idle)

    init {
        logger.d { "loading RootViewModel" }
        screenModelScope.launch {
            _viewState.update { RootViewState.Loading }
            logger.d { "initializing database" }
            // Resolves the repository from Koin and discards it, so the repository exists before
            // any authentication state is mapped.
            get<ClientDataRepository>()

            // distinctUntilChanged skips a pair equal to the previous one, so the view state is
            // rebuilt only on a real change of either value.
            combine(
                flow = authenticationManager.currentAuthentication,
                flow2 = authenticationManager.currentAccessOption,
                transform = { authentication, accessOption -> authentication to accessOption }
            )
                .distinctUntilChanged()
                .collect { (authentication, accessOption) ->
                    val newState = when {
                        // A non-Valid authentication takes precedence over the access option, so a
                        // leftover selection never yields an Authenticated state.
                        authentication !is Authentication.Valid -> RootViewState.NotAuthenticated
                        accessOption == null -> RootViewState.Authenticated.NoAccessSelected(authentication)
                        else -> RootViewState.Authenticated.AccessSelected(authentication, accessOption)
                    }
                    _viewState.update { newState }
                }
        }
        screenModelScope.launch {
            // Converting to a StateFlow means the initial null is collected at once, so startSync
            // runs once at launch. Consecutive equal access options are conflated into a single
            // call.
            authenticationManager
                .onAccessOptionChanged
                .stateIn(this, SharingStarted.Eagerly, null)
                .collect { startSync() }
        }
    }

    private val _isRefreshingToken = MutableStateFlow(false)
    private val isRefreshingToken = _isRefreshingToken.asStateFlow()

    fun getNewAcquisitions() = newAcquisitions

    fun getAnalysisWindowEvents() = analysisWindowEvents

    fun getViewState() = viewState

    fun getMustCloseApp() = mustCloseApp

    fun getSyncStatus() = syncStatus

    /**
     * Starts sync only when authentication is Valid and the view state holds an Organization
     * selection. Because it reads viewState, it acts on whatever state the init collector last
     * published.
     */
    fun startSync() {
        val authIsValid = authenticationManager.currentAuthentication.value is Authentication.Valid
        val selectedAccessIsOrg = (viewState.value as? RootViewState.Authenticated.AccessSelected)
            ?.selected
            ?.let { it is AccessOption.Organization }
            ?: false
        if (authIsValid && selectedAccessIsOrg) {
            syncStarter.startSync()
        }
    }

    fun cancelSync() {
        syncStarter.cancelSync()
    }

    fun forceSync() {
        // The repository's forced sync completes before startSync, so the usual authentication and
        // organisation check still applies afterwards.
        screenModelScope.launch {
            database.forceSync()
            startSync()
        }
    }

    fun changeAccess(accessOption: AccessOption) {
        // Access cannot change while any acquisition or analysis is current; the caller receives
        // ChangeAccessNotAvailable instead.
        if (hasAcquisitionsOrAnalyses()) {
            emitNotification(RootNotification.ChangeAccessNotAvailable)
            return
        }
        screenModelScope.launch {
            authenticationManager.changeAccessOption(accessOption)
        }
    }

    fun hasAcquisitionsOrAnalyses(): Boolean {
        return acquisitionService.currentAcquisitions.value.isNotEmpty() ||
                ecgAnalysisServiceManager.currentAnalyses.value.isNotEmpty()
    }

    fun signOut() {
        screenModelScope.launch {
            // On desktop, a successful sign-out waits one second and then sets mustCloseApp, while
            // a failure emits FailedToSignOut. On other platforms, only the start of sign-out is
            // awaited, and a failure emits VerifyConnection.
            if (NativePlatform.current is KotlinPlatform.Desktop) {
                val result = authenticationManager.signOutDesktop()
                if (result.isSuccess) {
                    logger.d { "Closing the application in 1s." }
                    delay(1000)
                    _mustCloseApp.update { true }
                }
                result.exceptionOrNull()?.let {
                    emitNotification(RootNotification.FailedToSignOut)
                }
            } else {
                val result = authenticationManager.startSignOutMobile()
                result.exceptionOrNull()?.let {
                    logger.w { "refreshToken error: ${it.stackTraceToString()}" }
                    emitNotification(RootNotification.VerifyConnection)
                }
            }
        }
    }

    /**
     * Non-null while a refresh runs. refreshToken returns early in that case, so a second call
     * does not start another refresh.
     */
    private var refreshJob: Job? = null

    fun isRefreshingToken() = isRefreshingToken

    fun refreshToken() {
        if (refreshJob != null)
            return
        refreshJob = screenModelScope.launch {
            // isRefreshingToken stays true for the whole call. Both it and refreshJob are reset
            // once a result is returned, whether the refresh succeeded or failed.
            _isRefreshingToken.update { true }
            val result = authenticationManager.refreshToken()
            result.exceptionOrNull()?.let {
                logger.w { "refreshToken error: ${it.stackTraceToString()}" }
                emitNotification(RootNotification.VerifyConnection)
            }
            _isRefreshingToken.update { false }
            refreshJob = null
        }
    }
}
