package vet.inpulse.notifier.storage

import kotlinx.serialization.json.JsonElement
import vet.inpulse.notifier.Translation

/** Maps an `observeAll` result row to [Notification_row]. */
internal val observeAllRowFactory: (UInt, String?, JsonElement, String, Map<String, Translation>, Long, Long) -> Notification_row =
    ::Notification_row
