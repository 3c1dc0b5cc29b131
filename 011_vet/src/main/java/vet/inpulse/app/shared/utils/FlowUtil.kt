/*
 * Provides two Flow operators: one packs floats into fixed-size FloatBuffer chunks, the other
 * samples a flow at a fixed period. The sampler emits the first value at once. It then holds the
 * newest value until a timer tick, and flushes any pending value when upstream completes. Sentinel
 * markers in lastValue track which of these states the sampler is in.
 */
package vet.inpulse.app.shared.utils

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.onSuccess
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.selects.select
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.TimeSource

@JvmField
val NULL = Sym("NULL")

@JvmField
val UNINITIALIZED = Sym("UNINITIALIZED")

@JvmField
val DONE = Sym("DONE")

@JvmField
val AWAIT = Sym("AWAIT")

fun Flow<Float>.bufferArray(maxSize: Int): Flow<FloatBuffer> = flow {
    val data = FloatArray(maxSize)
    var idx = 0

    collect {
        data[idx++] = it
        if (idx >= maxSize) {
            // The array is copied because data is reused for the next chunk, so later writes would
            // otherwise change buffers already emitted.
            val parcel = FloatBuffer(data = data.copyOf(), size = idx)
            emit(parcel)
            idx = 0
        }
    }

    // Flushes the partial tail: with maxSize 4 and 10 inputs, buffers of size 4, 4 and 2 are
    // emitted.
    if (idx > 0)
        emit(FloatBuffer(data = data.copyOf(), size = idx))
}

@Suppress("UNCHECKED_CAST", "OPT_IN_USAGE")
@OptIn(ExperimentalCoroutinesApi::class)
fun<T> Flow<T>.noDelaySample(period: Duration, timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic): Flow<T> = flow {
    val downstream = this
    coroutineScope {
        // Conflation keeps only the newest value, so upstream never waits on the sampler.
        val values = produce<T>(capacity = Channel.CONFLATED) {
            this@noDelaySample.collect { send(it) }
        }
        val timers = produce<ComparableTimeMark> {
            while (true) {
                send(timeSource.markNow())
                delay(period)
            }
        }
        var lastValue: Any? = UNINITIALIZED

        while (lastValue !== DONE) {
            select<Unit> {
                values.onReceiveCatching { result ->
                    result.onSuccess {
                        // the first value goes out at once, later ones wait for the timer
                        if (lastValue === UNINITIALIZED) {
                            lastValue = AWAIT
                            emit(it)
                        } else {
                            lastValue = it
                        }
                    }.onFailure {
                        // A non-null cause is an upstream error and is rethrown; a null cause
                        // means normal completion.
                        it?.let { throw it }

                        // The timer producer loops forever, so it must be cancelled or
                        // coroutineScope would never return.
                        timers.cancel()
                        val value = lastValue ?: NULL
                        // skip placeholder states so no marker is emitted as a value
                        if (value !== AWAIT && value !== UNINITIALIZED)
                            downstream.emit(NULL.unbox(value))

                        lastValue = DONE
                    }
                }
                timers.onReceiveCatching { result ->
                    result.onSuccess {
                        // A tick emits only when a new value is pending, then resets to AWAIT so
                        // the same value is not sent twice.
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
