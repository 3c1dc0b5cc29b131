/*
 * Holds successful NIBP calculations in memory, keyed by measurement time, and publishes each
 * change as a new map through a StateFlow. Every writer replaces the whole map inside update.
 * updateList rebuilds the map from a list, and addData inserts one result, evicting the earliest
 * timestamp when full. removeMeasurement, changeResult and clear edit or empty the current map.
 */
package vet.inpulse.app.shared.nibp.viewModels

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import vet.inpulse.core.models.record_data.BloodPressureIndexes
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

class InMemoryNibpHistoryCache(
    private val maxFullNibpDataSize: Int,
) {

    /**
     * Each update works on a copy of the map and returns the new instance, so the flow's
     * equality check sees the change and collectors are notified.
     */
    private val _fullCache = MutableStateFlow<MutableMap<Long, NibpCalculatorOutput.Success>>(mutableMapOf())
    /**
     * Readers see a read-only view; only the methods below change the contents.
     */
    val fullCache: StateFlow<Map<Long, NibpCalculatorOutput.Success>> = _fullCache.asStateFlow()

    fun updateList(list: List<NibpCalculatorOutput.Success>) {
        _fullCache.update {
            // Sorting by time and then taking the last entries keeps the newest ones. For example,
            // with max 3 and times 5, 1, 9, 7 the map holds 5, 7 and 9. Later entries that share a
            // time overwrite earlier ones.
            list.sortedBy { it.measurementTime }
                .takeLast(maxFullNibpDataSize)
                .associateByTo(mutableMapOf()) { it.measurementTime }
        }
    }

    fun addData(nibp: NibpCalculatorOutput.Success) {
        _fullCache.update { current ->
            val storage = current.toMutableMap()
            // When one more entry would exceed the limit, only the smallest key, the oldest
            // measurement, is removed, and it is removed before the insert.
            if (storage.size + 1 > maxFullNibpDataSize) {
                storage.keys.minOrNull()?.let { timestamp ->
                    storage.remove(timestamp)
                }
            }
            // Inserting at an existing measurement time replaces that entry.
            storage[nibp.measurementTime] = nibp
            storage
        }
    }

    fun removeMeasurement(timestamp: Long): Boolean {
        // The sizes before and after are compared, so the result is true only when the timestamp
        // was present and got removed.
        val dataSize = _fullCache.value.size
        _fullCache.update { current ->
            val storage = current.toMutableMap()
            storage.remove(timestamp)
            storage
        }
        val endDataSize = _fullCache.value.size
        return dataSize != endDataSize
    }

    fun changeResult(timestamp: Long, bloodPressureIndexes: BloodPressureIndexes) {
        _fullCache.update { current ->
            val storage = current.toMutableMap()
            // An unknown timestamp leaves the map unchanged. Otherwise only the blood pressure
            // indexes of the stored entry are replaced.
            storage[timestamp]?.let { measure ->
                storage[timestamp] = measure.copy(bloodPressureIndexes = bloodPressureIndexes)
            }
            storage
        }
    }

    fun clear() {
        _fullCache.update { mutableMapOf() }
    }
}
