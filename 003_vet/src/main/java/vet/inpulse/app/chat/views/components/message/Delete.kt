/*
 * Delete variant of MessageAction; as a data class, equality compares only the message.
 */
package vet.inpulse.app.chat.views.components.message

import vet.inpulse.chat.client.models.StreamChatMessage

public data class Delete(override val message: StreamChatMessage?) : MessageAction()
