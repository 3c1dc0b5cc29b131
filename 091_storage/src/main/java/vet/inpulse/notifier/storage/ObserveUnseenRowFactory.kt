package vet.inpulse.notifier.storage

import kotlinx.serialization.json.JsonElement
import vet.inpulse.notifier.Translation

/** Maps an `observeUnseen` result row to [Notification_row]. */
internal val observeUnseenRowFactory: (UInt, String?, JsonElement, String, Map<String, Translation>, Long, Long) -> Notification_row =
    ::Notification_row
