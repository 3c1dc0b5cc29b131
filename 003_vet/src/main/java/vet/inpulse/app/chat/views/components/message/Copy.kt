/*
 * Copy variant of the sealed MessageAction, holding a possibly null message.
 */
package vet.inpulse.app.chat.views.components.message

import vet.inpulse.chat.client.models.StreamChatMessage

public data class Copy(override val message: StreamChatMessage?) : MessageAction()
