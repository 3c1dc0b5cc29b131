package vet.inpulse.notifier.storage

/** Maps a `getCursor` result row to [GetCursor]. */
internal val getCursorFactory: (UInt?) -> GetCursor = ::GetCursor
