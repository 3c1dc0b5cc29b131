/*
 * Keeps at most one notification repository alive, matching whichever authentication is current. A
 * coroutine started at construction collects authentication changes. On each change it tears down
 * the previous repository and its lifecycle binder, then calls build to create a new one or
 * publishes null. The new repository is exposed through the current state flow. All work runs on
 * one shared scope, which also goes to the repository and the binder.
 */
package vet.inpulse.app.root.notifications

import io.ktor.client.HttpClient
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import vet.inpulse.app.BackendConfig
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.notifier.NotificationsClient
import vet.inpulse.notifier.repository.AppLifecycleSource
import vet.inpulse.notifier.repository.FcmTokenProvider
import vet.inpulse.notifier.repository.LifecycleConnectionBinder
import vet.inpulse.notifier.repository.NotificationRepository
import vet.inpulse.notifier.repository.bindToLifecycle
import vet.inpulse.notifier.storage.DatabaseDriverFactory
import vet.inpulse.notifier.storage.NotificationStore
import vet.inpulse.shared.utils.absolute

/**
 * Owns the per-account [NotificationRepository] lifecycle: each valid
 * authentication gets a freshly-built repository (Ktor client with Bearer auth
 * and a store keyed by user id), torn down whenever the authentication changes.
 *
 * With a [lifecycleProvider], the connection is driven by [bindToLifecycle].
 * With no [lifecycleProvider] the repository connects unconditionally.
 */
class NotificationRepositoryProvider(
    private val httpClient: HttpClient,
    private val authenticationManager: AuthenticationManager,
    private val settings: InpulseSettings,
    private val backendConfig: BackendConfig,
    private val fcmTokenProvider: FcmTokenProvider?,
    private val lifecycleProvider: AppLifecycleSource?,
) {
    /**
     * Because of the SupervisorJob, a failing child such as a connect launch does not cancel the
     * authentication collector or the other children on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val logger = notificationsLogModule.getLogger(tag = "NotificationRepositoryProvider")

    /**
     * Null whenever there is no valid authentication; otherwise it holds the repository built from
     * the latest authentication.
     */
    private val _current = MutableStateFlow<NotificationRepository?>(null)
    val current: StateFlow<NotificationRepository?> = _current.asStateFlow()

    /**
     * Holds the binder from the latest build, or null when the repository connects unconditionally
     * or none was built.
     */
    private val binderState = atomic<LifecycleConnectionBinder?>(null)
    private var binder: LifecycleConnectionBinder?
        get() = binderState.value
        set(value) {
            binderState.value = value
        }

    init {
        logger.i { "init: fcmTokenProvider=${fcmTokenProvider != null} lifecycleProvider=${lifecycleProvider != null}" }
        scope.launch {
            authenticationManager.currentAuthentication.collect { auth ->
                val valid = auth as? Authentication.Valid
                logger.i { "auth changed: valid=${valid != null}" }
                // Teardown has to finish before build runs, because build may assign a new binder;
                // clearing the binder afterwards would drop the new one.
                _current.value?.disconnect()
                binder?.unbind()
                binder = null
                _current.value = build(valid)
            }
        }
    }

    private fun build(valid: Authentication.Valid?): NotificationRepository? {
        // An invalid or absent authentication publishes null and skips creating a client, database
        // and connection.
        if (valid == null) return null

        val authedClient = httpClient.config {
            install(Auth) {
                bearer {
                    // The token comes from the captured valid authentication, so each rebuild
                    // sends the new account's access token and no refresh token.
                    loadTokens { BearerTokens(valid.accessToken, null) }
                }
            }
        }

        val api = NotificationsClient(authedClient, backendConfig.notifierBaseUrl)
        // Each account gets its own database file, so a user with id abc uses nots-abc.db in the
        // cache directory.
        val fileName = "nots-${valid.id}.db"
        val fullPath = (settings.cacheData / fileName).absolute(settings.fileSystem).toString()
        val notifierDatabase = NotificationStore.create(
            DatabaseDriverFactory,
            notifierDatabaseArg(fullPath = fullPath, fileName = fileName),
        )

        val repository = NotificationRepository(
            client = api,
            store = notifierDatabase,
            scope = scope,
            fcmTokenProvider = fcmTokenProvider,
        )

        // With a lifecycle source, connecting is left to the binder; the repository is not
        // connected here.
        if (lifecycleProvider != null) {
            logger.i { "build: binding to lifecycle (connect driven by FOREGROUND)" }
            binder = repository.bindToLifecycle(lifecycleProvider, scope)
        } else {
            logger.i { "build: no lifecycle source — connecting unconditionally" }
            // Connects in the background so that build can return and publish the repository right
            // away.
            scope.launch { repository.connect() }
        }
        return repository
    }
}
