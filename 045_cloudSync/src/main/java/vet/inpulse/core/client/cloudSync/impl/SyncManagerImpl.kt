package vet.inpulse.core.client.cloudSync.impl

import vet.inpulse.core.models.model.RecordType

/**
 * Counts record types excluding UNKNOWN, so UNKNOWN never adds to the total of valid types.
 */
private val numValidRecordTypes = RecordType.entries.filter { it != RecordType.UNKNOWN }.size

// Returns this throwable or the first cause in its chain that is an EarlyExitException, or null
private fun Throwable.isEarlyExit(): EarlyExitException? =
    when (this) {
        is EarlyExitException -> this
        else ->
            generateSequence(cause) { it.cause }
                .filterIsInstance<EarlyExitException>()
                .firstOrNull()
    }
