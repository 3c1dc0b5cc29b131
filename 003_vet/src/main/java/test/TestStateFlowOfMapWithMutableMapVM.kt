package test

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TestStateFlowOfMapWithMutableMapVM {

    private val mutableMap = mutableMapOf<Int, Int>()
    private val _items = MutableStateFlow<Map<Int, Int>>(emptyMap())
    val items: StateFlow<Map<Int, Int>> = _items.asStateFlow()

    // Function to modify the mutable map
    fun updateItem(key: Int, value: Int) {
        println("ViewModel updating item $key to $value")

        mutableMap[key] = value // Modify the mutable map

        // Publishes a snapshot of the backing map as the flow's value after each write.
        _items.update {
            mutableMap.toMap()
        }
    }

    fun createNewItem() {
        println("ViewModel creating new item")
        // The new key is the current entry count. With keys 0, 1 and 2 it is 3. It is a fresh key
        // only while keys run 0 to n-1.
        updateItem(mutableMap.keys.size, 0)
    }
}
