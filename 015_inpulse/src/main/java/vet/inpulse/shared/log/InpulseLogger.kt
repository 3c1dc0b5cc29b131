/*
 * A process-wide logger in which modules registered by name hand out tagged loggers, and every
 * event they log goes into one shared flow. A list of named outputs, each with its own filter and
 * dispatcher, describes where events are delivered. Both the outputs list and the modules map are
 * state flows that are replaced atomically, so they can change before or after init. init launches
 * one collector over the outputs list in the caller's scope, and deinit cancels it.
 */
package vet.inpulse.shared.log

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.getAndUpdate
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

fun InpulseLogger.addStdoutOutput(
    color: Boolean = true
) {
    // Without color the formatter receives a null map; the output is always registered under the
    // name stdout.
    val colorMap = if (color) LogColor.createColorMap() else null
    addOutput("stdout", StdoutLoggerOutput(DefaultLoggerFormatter(colorMap)), Dispatchers.IO)
}

object InpulseLogger {
    private val _isInitialized = atomic(false)
    val isInitialized get() = _isInitialized.value
    private val loggerJob = atomic<Job?>(null)
    fun init(scope: CoroutineScope) {
        // The compare-and-set lets only the first init after startup or after deinit launch a
        // collector; a repeated call does nothing.
        if (_isInitialized.compareAndSet(expect = false, update = true)){
            loggerJob.value = scope.launch {
                outputs
                    .collect(OutputsCollector(
                        jobs = mutableMapOf(),
                        scope = this
                    ))
            }
        }
    }

    fun deinit() {
        if (_isInitialized.compareAndSet(expect = true, update = false)){
            // The job slot is emptied before cancelling, so the next init stores a fresh job.
            val job = loggerJob.getAndUpdate { null }
            job?.cancel()
        }
    }


    internal val outputs = MutableStateFlow<List<LoggerOutputData>>(emptyList())
    private val _modules = MutableStateFlow<Map<String, LoggerModule>>(emptyMap())
    val modules = _modules.asStateFlow()
    /**
     * Events are never replayed; up to 2048 can wait for slow collectors, and beyond that the
     * oldest are dropped, so tryEmit never has to suspend.
     */
    internal val logStream = MutableSharedFlow<LogEvent>(
        replay = 0,
        extraBufferCapacity = 2048,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    fun addOutput(
            name :String,
            output: LoggerOutput,
            dispatcher: CoroutineDispatcher = Dispatchers.IO,
            filter: LoggerFilter = LoggerFilter { true }
    ) {
        outputs.update { currentOutputs ->
            currentOutputs + LoggerOutputData(
                output = output,
                name = name,
                dispatcher = dispatcher,
                filter = filter,
            )
        }
    }

    fun removeOutput(name: String) {
        outputs.update { currentOutputs ->
            currentOutputs.toMutableList().apply { removeAll { it.name == name } }

        }
    }

    fun setOutputFilter(
        outputName: String,
        filter: LoggerFilter
    ) {
        // An unknown name returns the list unchanged. A match is copied with the new filter and
        // moved to the end, and any other output with that name is dropped.
        outputs.update { outputs ->
            outputs
                .firstOrNull { it.name == outputName }
                ?.let { old ->
                    outputs
                        .filter { it.name != outputName }
                        .plus(old.copy(filter = filter))
                } ?: outputs
        }
    }

    fun register(moduleName: String, level: LogLevel = LogLevel.INFO): LoggerModule {
        // An existing module keeps its instance and only its level is overwritten, so loggers it
        // already handed out follow the new level.
        val module = _modules.value[moduleName]?.apply {
            this.level = level
        } ?: LoggerModuleImpl(
            name = moduleName,
            level = level,
            logQueue = logStream
        )

        _modules.update {
            it + (moduleName to module)
        }
        return module
    }

    /**
     * Loggers already handed out keep pushing into logStream, and the init state and collector job
     * are untouched.
     */
    fun clearAll() {
        outputs.update { emptyList() }
        _modules.update { emptyMap() }
    }

    @OptIn(ExperimentalTime::class)
    var clock: Clock = Clock.System

    internal data class LoggerOutputData(
            val output: LoggerOutput,
            val filter: LoggerFilter,
            val name: String,
            val dispatcher: CoroutineDispatcher,
    )

    @OptIn(ExperimentalTime::class)
    private class LoggerModuleImpl(
            override val name: String,
            override var level: LogLevel,
            private val logQueue: MutableSharedFlow<LogEvent>,
    ) : LoggerModule {
        override fun getLogger(tag: String): LoggerInterface {
            return object : LoggerInterface {
                override fun log(level: LogLevel, error: Throwable?, lazyMessage: () -> String) {
                    // Example: a module at INFO (4) skips a DEBUG (3) call without ever running
                    // lazyMessage, while a WARNING (5) call passes.
                    if (level.value >= this@LoggerModuleImpl.level.value) {
                        pushLog(
                            LogEvent(
                                time = clock.now(),
                                level = level,
                                tag = tag,
                                moduleName = name,
                                error = error,
                                message = lazyMessage()
                            )
                        )
                    }
                }
            }
        }

        fun pushLog(
            logMessage: LogEvent,
        ) {
            logQueue.tryEmit(logMessage)
        }
    }
}
