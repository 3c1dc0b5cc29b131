/*
 * Holds a channel's cid, optional name and member list as one immutable value.
 */
package vet.inpulse.chat.client.models

data class StreamChatChannelInfo(
    val cid: String,
    val name: String?,
    val members: List<StreamChatUserInChannel>,
)
