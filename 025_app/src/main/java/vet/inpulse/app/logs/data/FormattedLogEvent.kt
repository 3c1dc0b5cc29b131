package vet.inpulse.app.logs.data

import vet.inpulse.shared.log.LogLevel

/**
 * One log line as the log viewer shows it: the event already turned into text, with its level
 * kept for coloring. [id] grows with every event, so lists can key on it.
 */
data class FormattedLogEvent(
    val id: Long,
    val level: LogLevel,
    val text: String,
)
