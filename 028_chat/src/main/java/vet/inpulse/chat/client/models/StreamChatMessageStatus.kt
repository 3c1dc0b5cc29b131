/*
 * Lists the delivery states a client-side chat message can take.
 */
package vet.inpulse.chat.client.models

enum class StreamChatMessageStatus {
    Sending,
    Sent,
    Received,
    Read,
    Error
}
