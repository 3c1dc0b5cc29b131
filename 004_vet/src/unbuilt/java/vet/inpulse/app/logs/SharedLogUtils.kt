package vet.inpulse.app.logs

import io.sentry.kotlin.multiplatform.Sentry
import io.sentry.kotlin.multiplatform.SentryLevel
import io.sentry.kotlin.multiplatform.protocol.Breadcrumb
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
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
 * Configures and initializes Sentry for error and log reporting.
 *
 * It sets up:
 * - Basic Sentry SDK options including DSN, release version, and environment.
 * - Scope tags like OS information.
 * - Asynchronous observation of authentication and access option state flows.
 * - A custom log output for [InpulseLogger] that forwards log events to Sentry
 *   as breadcrumbs or captures them as exceptions.
 * - Filtering mechanism to prevent overly frequent reporting of common or ignorable errors.
 *
 * @param currentAuth A [StateFlow] emitting the current [Authentication] state.
 * @param currentAccessOption A [StateFlow] emitting the current [AccessOption].
 * @param rateLimitInterval Optional. The minimum time interval ([kotlin.time.Duration]) that must pass before an
 *                          identical error event (based on a signature) can be sent to Sentry again.
 *                          Defaults to 5 minutes.
 */
fun setupSentryLogger(
    currentAuth: StateFlow<Authentication>,
    currentAccessOption: StateFlow<AccessOption?>,
    rateLimitInterval: Duration = 5.minutes // Default rate limit interval
) {

    Sentry.init { options ->
        options.dsn = "<SENTRY_DSN>"
        options.dist = NativePlatform.osArchitecture
        options.release = "26.0.3"
        options.environment = "production"
        options.debug = false
        // Overrides the platform field on every outgoing event with the app's native platform
        // name.
        options.beforeSend = { event ->
            event.platform = NativePlatform.current.toString()
            event
        }
    }

    // Configures global scope tags for Sentry events.
    Sentry.configureScope { scope ->
        val osNameVersion = "${NativePlatform.osName ?: "Unknown OS"} (${NativePlatform.osVersion ?: "Unknown Version"})"
        scope.setTag("os_name", osNameVersion)
    }

    // A dedicated coroutine dispatcher for Sentry-related background tasks,
    // such as observing authentication state and processing log events for Sentry.
    val sentryDispatcher = obtainCloseableCoroutineDispatcher("Sentry")

    // Launches coroutines to observe authentication and access option changes.
    GlobalScope.launch(sentryDispatcher) {
        // Each observer runs in its own child coroutine so one flow collecting forever does not
        // block the other.
        launch { observeSentryAuth(currentAuth) }
        launch { observeSentryAccessOption(currentAccessOption) }
    }

    // A map to store the timestamp of the last time an error with a specific signature
    // was sent to Sentry. Used for rate limiting.
    val sentryRateLimiter = mutableMapOf<String, Instant>()

    // Create a custom LoggerOutput to bridge InpulseLogger events to Sentry.
    val sentryLogOutput = LoggerOutput { event: LogEvent ->
        val breadcrumb = Breadcrumb(
            level = event.level.toSentryLevel(),
            message = event.sentryMsg(),
            category = event.moduleName,
        )
        // Breadcrumbs are added before any capture so the captured exception carries this event's
        // breadcrumb too.
        Sentry.addBreadcrumb(breadcrumb)

        if (event.level == LogLevel.ERROR) {
            // Only ERROR events with an attached throwable become Sentry events; every forwarded
            // event, including those, is also recorded as a breadcrumb first.
            event.error?.let { Sentry.captureException(it) }
        }
    }

    // Add the Sentry LoggerOutput to InpulseLogger with an associated filter.
    // The filter determines which log events are processed and sent to Sentry.
    InpulseLogger.addOutput("sentry", sentryLogOutput, sentryDispatcher) { event ->
        // --- Stage 1: Filter by Log Level ---
        // Only process INFO, WARN, ERROR level events for Sentry.
        // Other levels (TRACE, VERBOSE, DEBUG) are ignored.
        if (event.level < LogLevel.INFO) {
            // Relies on LogLevel ordering TRACE, VERBOSE, DEBUG below INFO.
            return@addOutput false
        }

        // --- Stage 2: Filter out specific, common, non-actionable, or handled errors. ---
        if (event.shouldIgnoreEvent()) {
            return@addOutput false
        }

        // --- Stage 3: Rate limiting for individual errors (if an error is present) ---
        // This prevents spamming Sentry if the same error occurs many times in a short period.
        if (event.error != null) {
            // Events without an error skip rate limiting and are always forwarded once they pass
            // the earlier stages.
            val now = Clock.System.now()
            // The signature is built from module, tag and message, not from the exception, so
            // different errors logged with the same text share one rate limit.
            val signature = event.sentryMsg()
            val lastSentTime = sentryRateLimiter[signature]

            // A signature is only stamped when the event passes, so repeats inside the interval
            // never extend the window; the first repeat after the interval goes through.
            if (lastSentTime != null && (now - lastSentTime) < rateLimitInterval) {
                // Ignore if rate limit interval hasn't passed for this signature.
                return@addOutput false
            }
            // Update the timestamp for this error signature as it's about to be sent.
            sentryRateLimiter[signature] = now
        }
        // All filters passed, send the event to Sentry.
        true
    }
}

/**
 * Converts a [LogLevel] to a [SentryLevel].
 * This maps the application's internal logging levels to Sentry's severity levels
 * used for categorizing breadcrumbs and events.
 */
private fun LogLevel.toSentryLevel(): SentryLevel = when (this) {
    // Sentry has no finer levels than DEBUG, so the three lowest app levels collapse into it.
    LogLevel.TRACE, LogLevel.VERBOSE, LogLevel.DEBUG -> SentryLevel.DEBUG
    LogLevel.INFO -> SentryLevel.INFO
    LogLevel.WARNING -> SentryLevel.WARNING
    LogLevel.ERROR -> SentryLevel.ERROR
}

/**
 * Filters out specific log events that should not be sent to Sentry.
 * This includes network errors, cancellations, and application-specific
 * non-critical issues.
 *
 * @receiver [LogEvent] The log event to check.
 * @return `true` if the event should be ignored, `false` otherwise.
 */
fun LogEvent.shouldIgnoreEvent(): Boolean {
    val error: Throwable? = this.error

    // A missing error or message becomes an empty string, so the text checks below simply fail for
    // events without an error.
    val errorText = error?.message ?: ""

    // Cancellation and network failures are treated as expected outcomes rather than reportable
    // errors; any single match ignores the event.
    return error?.isCausedByNetworkError() == true
            || error is CancellationException
            || errorText.containsNormalized("Failed to write to hid device")
            || errorText.containsNormalized("pipeline already created:com.sun.prism.d3d.D3DPipeline")
            || errorText.containsNormalized("com.sun.prism.GraphicsPipeline.is3DSupported()")
            || errorText.containsNormalized("Failed to connect to device")
            || errorText.containsNormalized("Another inquiry already running")
            || shouldIgnoreEventPlatformSpecific(this)
}

/**
 * Formats a [LogEvent] into a standardized message string for Sentry.
 * This message includes the module name, tag, and the original log message,
 * providing context for breadcrumbs and captured error signatures.
 *
 * @receiver [LogEvent] The log event to format.
 * @return A formatted [String] suitable for Sentry messages.
 */
private fun LogEvent.sentryMsg(): String =
    "[$moduleName] $tag - $message"
