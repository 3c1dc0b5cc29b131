/*
 * Common contract: take incoming messages, and publish every reply or generated data on output.
 */
package vet.inpulse.miroza.core.device.virtual.processors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import vet.inpulse.miroza.core.protocol.message.Message

interface MessageProcessor
{
  val output: Flow<Message>

  fun processMessage(message: Message, scope: CoroutineScope)
}
