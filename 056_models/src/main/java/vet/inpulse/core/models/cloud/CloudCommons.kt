/*
 * Gives each StreamHeaderSyncResponse a text label that combines its record id, stream id and
 * stream type name.
 */
package vet.inpulse.core.models.cloud

val StreamHeaderSyncResponse.reference: String
    get() = "<RecordId: $recordId, StreamId: $streamId, StreamType: ${type.name}>"
