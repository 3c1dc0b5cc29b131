/*
 * Edit variant of MessageAction, carrying the nullable message it applies to.
 */
package vet.inpulse.app.chat.views.components.message

import vet.inpulse.chat.client.models.StreamChatMessage

public data class Edit(override val message: StreamChatMessage?) : MessageAction()
