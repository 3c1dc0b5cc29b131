package vet.inpulse.app.logs

import io.sentry.kotlin.multiplatform.Sentry
import io.sentry.kotlin.multiplatform.SentryLevel
import io.sentry.kotlin.multiplatform.protocol.Breadcrumb
import io.sentry.kotlin.multiplatform.protocol.User


import java.util.concurrent.CancellationException

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.miroza.core.io.engine.obtainCloseableCoroutineDispatcher
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LogEvent
import vet.inpulse.shared.log.LogLevel
import vet.inpulse.shared.log.LoggerOutput
import vet.inpulse.shared.models.NativePlatform
import vet.inpulse.shared.utils.containsNormalized
import vet.inpulse.shared.utils.isCausedByNetworkError

/**
 * Initializes Sentry, keeps it updated with the current authentication and access option,
 * and registers it as a rate-limited output of [InpulseLogger].
 */
public fun setupSentryLogger(
    currentAuth: StateFlow<Authentication?>,
    currentAccessOption: StateFlow<AccessOption?>,
    minTimeToSendEventsOfSameError: Duration = 5.minutes,
) {
    val env = "production"

    // Init Sentry
    Sentry.init { options ->
        options.dsn = "https://PUBLIC_KEY@sentry.example/PROJECT_ID"
        options.dist = NativePlatform.osArchitecture
        options.release = "26.4.4"
        options.environment = env
        options.debug = false

        // Tag every event with the current platform
        options.beforeSend = { event ->
            event.platform = NativePlatform.current.toString()
            event
        }
    }

    Sentry.configureScope { scope ->
        scope.setTag("os_name", "${NativePlatform.osName ?: "Unknown OS"} (${NativePlatform.osVersion ?: "Unknown Version"})")
    }

    val sentryDispatcher = obtainCloseableCoroutineDispatcher("Sentry")
    // Both observers run for the life of the process on the dedicated dispatcher, which is also
    // passed to the output below.
    GlobalScope.launch(sentryDispatcher) {
        launch { currentAuth.observeAuth() }
        launch { currentAccessOption.observeAccessOption() }
    }

    // Keep track when an error message occurred (used to avoid sending the same error every few milliseconds)
    val sentryRateLimiter = mutableMapOf<String/*message*/, Instant>()

    // The breadcrumb is added before capture so the error's own message is part of the trail sent
    // with it.
    val sentryLogOutput = object : LoggerOutput {
        override fun output(logEvent: LogEvent) {
            val event = logEvent
            Sentry.addBreadcrumb(
                Breadcrumb(
                    level = event.level.toSentryLevel(),
                    message = event.sentryMsg,
                    category = event.moduleName,
                )
            )

            // Only ERROR events that carry a throwable become Sentry issues; everything else above
            // DEBUG is kept only as breadcrumb context.
            if (event.level == LogLevel.ERROR) {
                event.error?.let { Sentry.captureException(it) }
            }
        }
    }
    // Filtering happens here, before the output runs, so dropped events add neither a breadcrumb
    // nor a captured exception.
    InpulseLogger.addOutput("sentry", sentryLogOutput, sentryDispatcher) { event ->
        if (event.level < LogLevel.INFO) return@addOutput false
        // Ignored events are dropped whatever their level, even errors.
        if (event.shouldIgnoreEvent()) return@addOutput false

        // If an error occurred then only send max one per minTimeToSendEventsOfSameError (based on the EXACT message)
        if (event.error != null) {
            val now = Clock.System.now()
            val lastErrorTimeInstance = sentryRateLimiter[event.sentryMsg]
            // Rate limiting keys on the exact message, so errors whose text differs (e.g. an
            // embedded id) are never throttled. With the 5 minute default, a repeat at 4:59 is
            // dropped and one at 5:00 is sent.
            if (lastErrorTimeInstance != null && now - lastErrorTimeInstance < minTimeToSendEventsOfSameError)
                return@addOutput false // return false because we don't want to send the error yet
            // The timestamp is only updated when the event passes, so a steady stream of repeats
            // still gets one report per window instead of being suppressed forever.
            sentryRateLimiter[event.sentryMsg] = now
        }

        true
    }
}

/**
 * Keeps Sentry's user in step with the signed-in account: a valid authentication sets its id and
 * username, anything else clears the user.
 */
private suspend fun StateFlow<Authentication?>.observeAuth() {
    collect { auth ->
        Sentry.setUser(
            (auth as? Authentication.Valid)?.let { valid -> User(id = valid.id, username = valid.username) }
        )
    }
}

/**
 * Tags every event with the selected access: the organization id, the telemedicine center, or
 * none.
 */
private suspend fun StateFlow<AccessOption?>.observeAccessOption() {
    collect { option ->
        Sentry.configureScope { scope ->
            when (option) {
                is AccessOption.Organization -> scope.setTag("access", "organization:${option.id}")
                AccessOption.TelemedicineCenter -> scope.setTag("access", "telemedicine_center")
                null -> scope.removeTag("access")
            }
        }
    }
}

/**
 * Sentry has no levels below DEBUG, so the three finest levels share it; in practice they never
 * get here since the filter rejects anything below INFO.
 */
private fun LogLevel.toSentryLevel() = when (this) {
    LogLevel.TRACE,
    LogLevel.VERBOSE,
    LogLevel.DEBUG -> SentryLevel.DEBUG

    LogLevel.INFO -> SentryLevel.INFO
    LogLevel.WARNING -> SentryLevel.WARNING
    LogLevel.ERROR -> SentryLevel.ERROR
}

public fun LogEvent.shouldIgnoreEvent(): Boolean {
    // A missing message becomes empty text, so the message checks below simply fail to match.
    val errorMsg = error?.message ?: ""
    return error?.isCausedByNetworkError() == true || // Ignore network errors
        error is CancellationException || // ignore error messages that were thrown because of cancellations
        errorMsg.containsNormalized("Failed to write to hid device") ||
        errorMsg.containsNormalized("pipeline already created:com.sun.prism.d3d.D3DPipeline") ||
        errorMsg.containsNormalized("com.sun.prism.GraphicsPipeline.is3DSupported()") ||
        errorMsg.containsNormalized("Failed to connect to device") ||
        errorMsg.containsNormalized("Another inquiry already running") ||
        shouldIgnoreEventPlatformSpecific()
}

/**
 * Module and tag are part of the key, so the same message from two modules is rate limited
 * separately.
 */
private val LogEvent.sentryMsg get() = "[$moduleName] $tag - $message"

/**
 * Desktop rules for events never worth sending; the desktop's own pipeline and device messages are
 * already in the common list, so nothing more is ignored here.
 */
internal fun LogEvent.shouldIgnoreEventPlatformSpecific(): Boolean = false
