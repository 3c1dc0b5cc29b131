/*
 * Contract for writing one message type's payload bytes to a sink and reading them back into that
 * message.
 */
package vet.inpulse.miroza.core.protocol.payloadSerializer

import okio.BufferedSink
import okio.BufferedSource
import vet.inpulse.miroza.core.protocol.message.Message

interface MessagePayloadSerializer<T : Message> {

    fun serializePayload(sink: BufferedSink, message: T)

    fun deserializePayload(source: BufferedSource): T
}
