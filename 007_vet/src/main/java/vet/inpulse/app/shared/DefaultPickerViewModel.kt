/*
 * Backs a list picker with a shared flow: pick emits without suspending and collectors of
 * pickedItem receive each picked item.
 */
package vet.inpulse.app.shared

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

class DefaultPickerViewModel<ItemType>(
    extraBufferCapacity: Int = 1,
    replay: Int = 1,
    onBufferOverflow: BufferOverflow = BufferOverflow.DROP_OLDEST,
) : ListItemPicker<ItemType> {
    override val pickedItem = MutableSharedFlow<ItemType>(
        replay = replay,
        extraBufferCapacity = extraBufferCapacity,
        onBufferOverflow = onBufferOverflow,
    )

    override fun pick(item: ItemType) {
        // With the default DROP_OLDEST this emit always succeeds, and replay 1 hands late
        // collectors the latest pick.
        pickedItem.tryEmit(item)
    }
}
