/*
 * Batches and rate-limits coroutine flows. bufferArray packs floats into fixed-size chunks;
 * noDelaySample runs upstream and a periodic timer as two producer channels and selects over them
 * in one loop, where marker states in a single last-value slot decide whether an element or a tick
 * emits.
 */
package vet.inpulse.app.shared.utils

import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.onSuccess
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.selects.select
import kotlin.jvm.JvmField
import kotlin.time.Duration
import kotlin.time.TimeSource

fun Flow<Float>.bufferArray(maxSize: Int): Flow<FloatBuffer> = flow {
    val data = FloatArray(maxSize)
    var count = 0

    collect { value ->
        data[count++] = value

        if (count >= maxSize) {
            // The array is reused, so each emitted buffer gets its own copy; maxSize 3 and seven
            // values give buffers of 3, 3 and 1.
            val ready = FloatBuffer(data.clone(), count)
            emit(ready)

            count = 0
        }
    }

    // Flushes the partial chunk when upstream completes.
    if (count > 0) {
        val last = FloatBuffer(data.clone(), count)
        emit(last)
    }
}

// Emits the first element right away, then the latest element once per period.
fun <T> Flow<T>.noDelaySample(
    period: Duration,
    timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic
): Flow<T> = flow {
    val downstream = this
    coroutineScope {
        // Collecting in its own coroutine lets select await elements and ticks together.
        val values = produce {
            collect { send(it) }
        }

        var lastValue: Any? = UNINITIALIZED

        val timers = produce {
            while (true) {
                delay(period)
                send(timeSource.markNow())
            }
        }

        while (lastValue !== DONE) {
            select<Unit> {
                values.onReceiveCatching { result ->
                    result
                        .onSuccess {
                            // AWAIT keeps the next tick from re-emitting this first element.
                            if (lastValue === UNINITIALIZED) {
                                lastValue = AWAIT
                                emit(it)
                            } else {
                                lastValue = it
                            }
                        }
                        .onFailure {
                            // A non-null cause rethrows the upstream failure; null means normal
                            // close.
                            it?.let { throw it }

                            // Stops the endless timer producer so coroutineScope can finish.
                            timers.cancel()
                            val value = lastValue ?: NULL
                            if (value !== AWAIT && value !== UNINITIALIZED) {
                                downstream.emit(NULL.unbox(value))
                            }
                            lastValue = DONE
                        }
                }

                timers.onReceiveCatching { result ->
                    result.onSuccess {
                        // With period 100 ms and elements a, b, c at 0, 30 and 60 ms, a goes out
                        // at once, c at the first tick, and b is dropped.
                        if (lastValue !== UNINITIALIZED && lastValue !== AWAIT) {
                            val value = lastValue ?: NULL
                            lastValue = AWAIT
                            downstream.emit(NULL.unbox(value))
                        }
                    }
                }
            }
        }
    }
}

// Markers kept in the sampled last value: NULL stands for a null element, UNINITIALIZED before the
// first element, AWAIT after an emission until a new element arrives, DONE once upstream has closed.
@JvmField
val NULL = Sym("NULL")

@JvmField
val UNINITIALIZED = Sym("UNINITIALIZED")

@JvmField
val DONE = Sym("DONE")

@JvmField
val AWAIT = Sym("AWAIT")
