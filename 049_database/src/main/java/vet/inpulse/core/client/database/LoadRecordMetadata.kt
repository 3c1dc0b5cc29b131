/*
 * Holds one nullable String, metadata, so callers must handle null before use.
 */
package vet.inpulse.core.client.database

data class LoadRecordMetadata(
    val metadata: String?
)
