/*
 * Describes a user's membership in one channel, with channel role, language and presence flags;
 * every field except id may be null.
 */
package vet.inpulse.chat.client.models

import vet.inpulse.chat.api.model.dto.StreamChatPrivacySettingsDto

data class StreamChatUserInChannel(
    val id: String,
    val name: String?,
    val email: String?,
    val avatarUrl: String?,
    val channelRole: String?,
    val invisible: Boolean?,
    val isOnline: Boolean?,
    val userLanguage: String?,
    val userAvatarUrl: String?,
    val userPrivacySettingsDto: StreamChatPrivacySettingsDto?
)
