/*
 * Contract for picking: pick publishes an item, and pickedItem streams picks to observers.
 */
package vet.inpulse.app.shared

import kotlinx.coroutines.flow.SharedFlow

interface ListItemPicker<ItemType> {
    val pickedItem: SharedFlow<ItemType>
    fun pick(item: ItemType)
}
