/*
 * Holds an Int-to-Int map in a StateFlow and swaps in a new PersistentMap on each change, so
 * collectors see every update as a new value.
 */
package test

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TestStateFlowOfPersistentMapVM() {
    private val _items = MutableStateFlow<PersistentMap<Int, Int>>(persistentMapOf())
    val items = _items.asStateFlow()

    fun updateItem(key: Int, value: Int) {
        println("ViewModel updating item $key to $value")
        _items.update { it.put(key, value) } //`it.put(key, value)` returns a new `PersistentMap` instance
    }

    fun incrementById(key: Int) {
        println("ViewModel incrementing item $key")
        // An absent key counts as 0, so its first increment stores 1.
        _items.update { it.put(key, (it[key] ?: 0) + 1) }
    }

    fun createNewItem() {
        println("ViewModel creating new item")
        // The new key is the current key count, so keys 0, 1 and 2 give key 3.
        updateItem(_items.value.keys.size, 0)
    }
}
