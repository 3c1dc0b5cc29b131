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
     * The map is mutated in place and the same instance is returned from update, so the flow's
     * equality check may see no change and collectors may not be notified.
     */
    private val _fullCache = MutableStateFlow<MutableMap<Long, NibpCalculatorOutput.Success>>(mutableMapOf())
    val fullCache: StateFlow<Map<Long, NibpCalculatorOutput.Success>> = _fullCache.asStateFlow()

    fun updateList(list: List<NibpCalculatorOutput.Success>) {
        _fullCache.update { storage ->
            storage.clear()
            // Sorting by measurement time before takeLast keeps the newest maxFullNibpDataSize
            // entries; entries sharing a time collapse to the last one.
            list.sortedBy { it.measurementTime }
                .takeLast(maxFullNibpDataSize)
                .associateByTo(storage) { it.measurementTime }
            storage
        }
    }

    fun addData(nibp: NibpCalculatorOutput.Success) {
        _fullCache.update { storage ->
            if (storage.size + 1 > maxFullNibpDataSize) {
                storage.keys.minOrNull()?.let { timestamp ->
                    storage.remove(timestamp)
                }
            }
            storage[nibp.measurementTime] = nibp
            storage
        }
    }

    /**
     * Returns true only if the cache size changed, meaning the timestamp was present.
     */
    fun removeMeasurement(timestamp: Long): Boolean {
        val dataSize = _fullCache.value.size
        _fullCache.update { storage ->
            storage.remove(timestamp)
            storage
        }
        val endDataSize = _fullCache.value.size
        return dataSize != endDataSize
    }

    /**
     * Unknown timestamps are ignored; nothing is inserted.
     */
    fun changeResult(timestamp: Long, bloodPressureIndexes: BloodPressureIndexes) {
        _fullCache.update { storage ->
            storage[timestamp]?.let { measure ->
                storage[timestamp] = measure.copy(bloodPressureIndexes = bloodPressureIndexes)
            }
            storage
        }
    }

    fun clear() {
        _fullCache.update { storage ->
            storage.clear()
            storage
        }
    }
}
