package vet.inpulse.app.logs.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import vet.inpulse.app.logs.data.FormattedLogEvent
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LogEvent
import vet.inpulse.shared.log.LogLevel
import vet.inpulse.shared.log.LoggerOutput

/**
 * Collects the app's log events in memory for the log viewer. Logging into the buffer runs between
 * [startLogging] and [stopLogging]; while paused, new events are dropped. The buffer keeps the
 * last [maxEvents] events.
 */
class LogViewModel(
    private val maxEvents: Int = 5000,
) : ScreenModel {
    private var nextId = 0L
    private val allLogs = MutableStateFlow<List<FormattedLogEvent>>(emptyList())

    private val _logs = MutableStateFlow<List<FormattedLogEvent>>(emptyList())
    val logs: StateFlow<List<FormattedLogEvent>> = _logs.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    private val _isLogPaused = MutableStateFlow(false)
    val isLogPaused: StateFlow<Boolean> = _isLogPaused.asStateFlow()

    private val _logLevels = MutableStateFlow(currentLevels())
    val logLevels: StateFlow<Map<String, LogLevel>> = _logLevels.asStateFlow()

    val logTextSize = MutableStateFlow(12)

    private val output = object : LoggerOutput {
        override fun output(logEvent: LogEvent) {
            if (_isLogPaused.value) return
            val formatted = synchronized(this) { FormattedLogEvent(nextId++, logEvent.level, logEvent.format()) }
            allLogs.update { (it + formatted).takeLast(maxEvents) }
            refreshFiltered()
        }
    }

    fun startLogging() {
        InpulseLogger.addOutput(OUTPUT_NAME, output, Dispatchers.Default)
        _logLevels.value = currentLevels()
    }

    fun stopLogging() {
        InpulseLogger.removeOutput(OUTPUT_NAME)
    }

    fun changeFilter(keyword: String) {
        _keyword.value = keyword
        refreshFiltered()
    }

    fun togglePause() {
        _isLogPaused.update { !it }
    }

    fun clearLogs() {
        allLogs.value = emptyList()
        refreshFiltered()
    }

    fun changeLogLevels(moduleName: String, level: LogLevel?) {
        val module = InpulseLogger.modules.value[moduleName] ?: return
        if (level != null) module.level = level
        _logLevels.value = currentLevels()
    }

    private fun refreshFiltered() {
        val keyword = _keyword.value
        _logs.value = if (keyword.isBlank()) {
            allLogs.value
        } else {
            allLogs.value.filter { it.text.contains(keyword, ignoreCase = true) }
        }
    }

    private fun currentLevels(): Map<String, LogLevel> =
        InpulseLogger.modules.value.mapValues { it.value.level }

    private fun LogEvent.format(): String = buildString {
        append("[$time][${level.name}] $moduleName - $tag: $message")
        error?.let { append(" --> ${it.message}\n${it.stackTraceToString()}") }
    }

    private companion object {
        const val OUTPUT_NAME = "logViewer"
    }
}
