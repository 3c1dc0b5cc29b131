package vet.inpulse.analytics

import app.cash.sqldelight.logs.LogSqliteDriver
import io.ktor.client.HttpClient
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okio.Path
import vet.inpulse.analytics.api.SegmentApi
import vet.inpulse.analytics.model.Group
import vet.inpulse.analytics.model.Page
import vet.inpulse.analytics.model.Screen
import vet.inpulse.analytics.model.Track
import vet.inpulse.analytics.model.Trackable
import vet.inpulse.analytics.model.User
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.sqlite.SqlDriverFactory

/**
 * Registers the log module tagged "Analytics", used only inside this package.
 */
internal val analyticsLogModule = InpulseLogger.register("Analytics")
val analyticsSqlLogModule = InpulseLogger.register("Analytics-SQL")
val analyticsApiLogModule = InpulseLogger.register("Analytics-API")

/**
 * The Analytics class provides methods to track events, manage user data,
 * and manage the state of analytic processes. It follows a thread-safe singleton pattern
 * and must be initialized before being used through the `init` method.
 *
 * @constructor Private constructor for internal initialization.
 * @param settings The settings for analytics configuration.
 * @param api The API for communicating with the analytics service.
 * @param repository The repository for managing analytics data.
 * @param json JSON configuration for data serialization.
 * @param dispatcher Dispatcher for managing coroutine contexts.
 * @param clock Clock for retrieving timestamps.
 */
public class Analytics private constructor(
    private val settings: AnalyticsSettings,
    private val api: SegmentApi,
    private val repository: AnalyticsRepository,
    private val json: Json,
    private val dispatcher: CoroutineDispatcher,
    private val clock: Clock,
) {
    private val logger = analyticsLogModule.getLogger("Analytics")
    /**
     * limitedParallelism(1) runs every launched save one at a time, so events reach the repository
     * in the order the public methods were called; SupervisorJob keeps one failed save from
     * cancelling the scope and every later save.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher.limitedParallelism(1))
    /**
     * Generated once per instance and reused for every event sent before setUser.
     */
    private val anonymousId = Uuid.random().toString()
    private var isUploadingTracks by atomic(false)
    private var _isDisabled by atomic(false)
    private val _eventStream = MutableSharedFlow<Trackable>(extraBufferCapacity = 16)

    /** A shared flow to observe analytics events as they are tracked. */
    public val eventStream: SharedFlow<Trackable> = _eventStream

    /**
     * The user associated with the current analytics session.
     * This is `null` until [setUser] is called.
     */
    public var user: User? = null
        private set

    /**
     * Contextual metadata automatically attached to every batch upload.
     * Includes information about the application, device, OS, library, and location.
     */
    public val context: JsonObject = JsonObject(
        buildMap {
            put(
                "app",
                JsonObject(
                    mapOf(
                        "name" to JsonPrimitive(settings.app.name),
                        "version" to JsonPrimitive(settings.app.version),
                    )
                )
            )
            put(
                "device",
                JsonObject(
                    mapOf(
                        "type" to JsonPrimitive(settings.device.type),
                        "manufacturer" to JsonPrimitive(settings.device.manufacturer),
                        "model" to JsonPrimitive(settings.device.model),
                    )
                )
            )
            put(
                "os",
                JsonObject(
                    mapOf(
                        "name" to JsonPrimitive(settings.os.name),
                        "version" to JsonPrimitive(settings.os.version),
                    )
                )
            )
            put(
                "library",
                JsonObject(
                    mapOf(
                        "name" to JsonPrimitive("inpulse-analytics"),
                        "version" to JsonPrimitive("26.6.0"),
                    )
                ),
            )
            // Location is optional; with no location the key is left out of the context instead of
            // being sent as null.
            settings.location?.let { location ->
                put(
                    "location",
                    JsonObject(
                        mapOf(
                            "country" to JsonPrimitive(location.country),
                            "region" to JsonPrimitive(location.region),
                            "city" to JsonPrimitive(location.city),
                            "latitude" to JsonPrimitive(location.latitude),
                            "longitude" to JsonPrimitive(location.longitude),
                        )
                    )
                )
            }
        }
    )

    /**
     * Integrations-specific metadata passed along with events.
     */
    public val integrations: JsonObject = JsonObject(
        mapOf(
            "Amplitude" to JsonObject(
                mapOf(
                    "session_id" to JsonPrimitive(settings.session.sessionId.epochSeconds)
                )
            )
        )
    )

    private fun getNowTimestamp(): String {
        return clock.now().toString()
    }

    /**
     * Indicates whether analytics reporting is disabled.
     */
    public val isDisabled: Boolean
        get() = _isDisabled

    /**
     * Enables or disables analytics reporting.
     *
     * @param isDisabled Whether to disable analytics event tracking.
     */
    public fun setIsDisabled(isDisabled: Boolean) {
        _isDisabled = isDisabled
    }

    /**
     * Sets the current user information for the analytics session.
     *
     * @param userId The unique identifier for the user.
     * @param name The optional name of the user.
     * @param email The optional email of the user.
     */
    public fun setUser(
        userId: String,
        name: String?,
        email: String?,
    ) {
        if (isDisabled) return
        logger.d { "setUser(userId: $userId, name: $name, email: $email)" }
        val now = getNowTimestamp()
        val event = User(
            userId = userId,
            context = context,
            integrations = integrations,
            timestamp = now,
            traits = buildMap {
                name?.let { this.put("name", it) }
                email?.let { this.put("email", it) }
            },
        )
        // Stored before the save runs, so events tracked right after setUser already carry this
        // userId instead of the anonymous id.
        user = event
        scope.launch {
            repository.saveEvent(event)
            // tryEmit never suspends; with 16 extra buffer slots, events beyond that are dropped
            // for slow collectors, while the saved copy is still uploaded.
            _eventStream.tryEmit(event)
        }
    }

    /**
     * Associates the current user with a specific group.
     *
     * @param groupId The unique identifier of the group.
     */
    public fun setGroup(groupId: String) {
        if (isDisabled) return
        // Without a user the group call is ignored, since a Group event needs a userId.
        val userId = user?.userId ?: return
        logger.d { "setGroup(groupId: $groupId)" }
        val now = getNowTimestamp()
        val event = Group(
            userId = userId,
            timestamp = now,
            context = context,
            integrations = integrations,
            groupId = groupId,
        )
        scope.launch {
            repository.saveEvent(event)
            _eventStream.tryEmit(event)
        }
    }

    /**
     * Tracks a screen view event within the application.
     *
     * @param screenName The name of the screen being viewed.
     * @param properties Additional properties associated with the screen event.
     */
    public fun screen(
        screenName: String,
        properties: Map<String, String> = emptyMap(),
    ) {
        if (isDisabled) return
        logger.d { "screen(screenName: $screenName, properties: $properties)" }
        val now = getNowTimestamp()
        val event = Screen(
            userId = user?.userId,
            anonymousId = if (user?.userId == null) anonymousId else null,
            timestamp = now,
            context = context,
            integrations = integrations,
            name = screenName,
            properties = properties,
        )
        scope.launch {
            repository.saveEvent(event)
            _eventStream.tryEmit(event)
        }
    }

    /**
     * Tracks a page view event within the application.
     *
     * @param pageName The name of the page being viewed.
     * @param properties Additional properties associated with the page event.
     */
    public fun page(
        pageName: String,
        properties: Map<String, String> = emptyMap(),
    ) {
        if (isDisabled) return
        logger.d { "page(pageName: $pageName, properties: $properties)" }
        val now = getNowTimestamp()
        val event = Page(
            userId = user?.userId,
            anonymousId = if (user?.userId == null) anonymousId else null,
            timestamp = now,
            context = context,
            integrations = integrations,
            name = pageName,
            properties = properties,
        )
        scope.launch {
            repository.saveEvent(event)
            _eventStream.tryEmit(event)
        }
    }

    /**
     * Tracks a custom analytics event.
     *
     * @param eventName The name of the event to track.
     * @param properties Additional properties associated with the event.
     */
    public fun event(
        eventName: String,
        properties: Map<String, String> = emptyMap(),
    ) {
        if (isDisabled) return
        logger.d { "event(eventName: $eventName, properties: $properties)" }
        val now = getNowTimestamp()
        val event = Track(
            userId = user?.userId,
            anonymousId = if (user?.userId == null) anonymousId else null,
            timestamp = now,
            context = context,
            integrations = integrations,
            event = eventName,
            properties = properties,
        )
        scope.launch {
            repository.saveEvent(event)
            _eventStream.tryEmit(event)
        }
    }

    /**
     * Uploads one batch of tracked events to the analytics service.
     *
     * @param batchSize The maximum number of events to upload in a single request. Default is 100.
     * @return A [Result] containing `true` if the upload succeeds, or an exception if it fails.
     */
    public suspend fun uploadTracks(batchSize: Int = 100): Result<Boolean> {
        // Disabled reports success so schedulers that retry on failure stop retrying; stored
        // events stay in the repository untouched.
        if (isDisabled) return Result.success(true)
        logger.d { "uploadTracks(batchSize: $batchSize). isUploadingTracks: $isUploadingTracks" }
        // This check and the assignment in the try are two separate atomic steps, so two callers
        // arriving together can both pass; the flag only skips a call made while an earlier upload
        // is clearly still running.
        if (isUploadingTracks)
            return Result.success(true)
        try {
            isUploadingTracks = true
            val batch = repository.loadBatch(batchSize)
            // The stored batch is re-stamped with the current context and integrations, so events
            // saved under an older session are uploaded with this session's metadata.
            batch
                .copy(
                    context = context,
                    integrations = integrations,
                ).also { logger.d { "uploadTracks(). Loaded batch with size: ${it.batch.size}." } }
                .takeIf { it.batch.isNotEmpty() }
                ?.let {
                    val result = api.batch(it)
                    // Success needs both a successful Result and a true value; a successful false
                    // falls through and is returned as is, with nothing deleted and nothing logged
                    // as an error.
                    if (result.isSuccess && result.getOrNull() == true) {
                        logger.d { "uploadTracks(). Uploaded track successfully." }
                        runCatching {
                            // Deletes exactly as many of the oldest events as were uploaded; this
                            // matches the uploaded rows only if loadBatch reads oldest first and
                            // nothing older is inserted between load and delete. A failed delete
                            // is logged but still reports success, so those events can be sent
                            // again next time.
                            repository.deleteOldestEvents(it.batch.size)
                        }.onFailure { exception -> logger.e(exception) { "could not delete oldest events." } }
                    } else {
                        result
                            .exceptionOrNull()
                            ?.also { exception -> logger.e(exception) { "uploadTracks(). Failed to upload tracks." } }
                    }
                    // Returns from uploadTracks itself, not just the lambda, so the empty-batch
                    // success below is reached only when nothing was loaded.
                    return result
                }
            return Result.success(true)
        } finally {
            // Cleared in finally so a thrown load or api error cannot leave the flag stuck and
            // block every later upload.
            isUploadingTracks = false
        }
    }

    public companion object {
        private val lock = ReentrantLock()
        private var privateInstance: Analytics? = null

        /**
         * Retrieves the singleton instance of the analytics class.
         *
         * @return The singleton instance of [Analytics].
         * @throws IllegalArgumentException If the analytics instance was not initialized.
         */
        public fun instance(): Analytics {
            return lock.withLock {
                // Thrown as IllegalArgumentException, not IllegalStateException, so callers
                // catching either one must match this type.
                privateInstance ?: throw IllegalArgumentException("Analytics was not initialized!")
            }
        }

        /**
         * Initializes the Analytics singleton instance with the provided settings and configurations.
         *
         * @param settings The [AnalyticsSettings] object containing app, device, OS, location, and session info.
         * @param httpClient The [HttpClient] used for API communication.
         * @param dbFolder The directory [Path] where the local database will be stored, or null for in-memory.
         * @param workerManagerFactory The factory used to obtain an [AnalyticsWorkManager].
         * @param dispatcher The [CoroutineDispatcher] used for background processing.
         * @param logHttp Whether HTTP traffic is logged.
         * @param clock The [Clock] used for timestamping events.
         * @return The initialized [Analytics] singleton instance.
         */
        public fun init(
            settings: AnalyticsSettings,
            httpClient: HttpClient,
            dbFolder: Path?,
            workerManagerFactory: WorkManagerInstanceFactory = defaultWorkManagerFactory,
            dispatcher: CoroutineDispatcher = Dispatchers.IO,
            logHttp: Boolean = false,
            clock: Clock = Clock.System,
        ): Analytics {
            return lock.withLock {
                // A second init returns the existing instance and ignores all new arguments,
                // including the dispatcher and database folder.
                privateInstance?.apply { return this }
                val api = SegmentApi(settings.apiConfig, httpClient, logHttp)
                val driver = if (dbFolder == null) {
                    SqlDriverFactory.inMemory()
                } else {
                    SqlDriverFactory.forPath(
                        "inpulse-analytics.db",
                        dbFolder,
                    )
                }
                val sqlLogger = analyticsSqlLogModule.getLogger("Analytics-SQL")
                val logDriver =
                    LogSqliteDriver(driver) { message -> logSqlMessage(sqlLogger, message) }
                // The driver must be set up before the repository is created on it; runBlocking
                // holds the caller's thread and the lock until that finishes.
                runBlocking {
                    logDriver.migrateAnalyticsDatabase(sqlLogger)
                }
                val database = AnalyticsRepository.create(logDriver, Json.Default)
                val workManagerInstance = workerManagerFactory.getWorkManagerInstance()
                return Analytics(
                    settings = settings,
                    api = api,
                    repository = database,
                    json = Json,
                    dispatcher = dispatcher,
                    clock = clock,
                ).also { privateInstance = it }
                    .also { workManagerInstance.install() }
            }
        }

        private fun logSqlMessage(logger: LoggerInterface, message: String) {
            // SQL statements go out at trace level so they stay out of normal debug logs.
            logger.t { message }
        }
    }
}
