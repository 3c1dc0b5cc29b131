/*
 * Closed set of message actions; Kotlin allows subclasses only in this package and module, so
 * `when` checks can be exhaustive.
 */
package vet.inpulse.app.chat.views.components.message

import vet.inpulse.chat.client.models.StreamChatMessage

public sealed class MessageAction {
    /**
     * Nullable, so any action may carry no message.
     */
    public abstract val message: StreamChatMessage?
}
