package vet.inpulse.notifier.storage

import kotlinx.serialization.json.JsonElement
import vet.inpulse.notifier.Translation

/** Maps a `getById` result row to [Notification_row]. */
internal val getByIdRowFactory: (UInt, String?, JsonElement, String, Map<String, Translation>, Long, Long) -> Notification_row =
    ::Notification_row
