/*
 * Provides a Json codec that skips unknown keys instead of failing, plus constants naming an FCM
 * header, FCM data keys and an SSE event.
 */
@file:JvmName("NotificationKt")

package vet.inpulse.notifier

import kotlinx.serialization.json.Json

val notificationsJson = Json {
    ignoreUnknownKeys = true
}

internal const val FCM_TOKEN_HEADER = "X-FCM-Token"
internal const val FCM_NOTIFICATION_DATA_KEY = "notifer_data"
internal const val FCM_RETRACTION_DATA_KEY = "notifer_retract"
internal const val SSE_RETRACTION_EVENT = "retraction"
