/*
 * Client-side profile of a chat user; only name, email and privacy settings may be absent.
 */
package vet.inpulse.chat.client.models

import vet.inpulse.chat.api.model.dto.StreamChatPrivacySettingsDto

data class StreamChatUser(
    val id: String,
    val name: String?,
    val email: String?,
    val avatarUrl: String,
    val role: String,
    val language: String,
    val teams: List<String>,
    val privacy_settings: StreamChatPrivacySettingsDto?
)
