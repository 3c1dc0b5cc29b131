package vet.inpulse.core.acquisition.utils.coroutines

import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.selects.select

import vet.inpulse.core.acquisition.acquisitionLogModule
import vet.inpulse.miroza.core.util.timeInterval

/**
 * Emit for every frame that is not skipped, until [skip] - 1 occurrences are found;
 * in those that are skipped, emit the value that would have shown on the last frame,
 * without the skip flag.
 *
 * E.g.: [K_ - ...; K_ is emitted, * ... * is skipped]
 *
 * @param skip Number of frames to skip
 */
fun <T> Flow<T>.downSampling(skip: Int) = flow {
    var counter = 0
    collect { value ->
        // The first value of every run of [skip] values goes downstream; the others are dropped.
        if (counter == 0) emit(value)
        counter = (counter + 1) % skip
    }
}

/**
 * Collects elements from the [Flow] into batches to perform a reduce-like operation.
 *
 * This function groups the incoming elements into batches and emits transformed
 * results using the specified transformation function. The batch is determined by
 * the [size] parameter, which defines the maximum number of elements per batch.
 * The [skip] parameter indicates how many elements to skip after emitting the batch.
 * If [skip] is equal to the [size], batches will be non-overlapping; if it is
 * less than [size], batches can overlap.
 *
 * @param size The number of elements to collect before performing the transformation.
 * @param skip An optional parameter defining the number of elements to skip before collecting
 *             the next batch, in 0..[size]. Defaults to [size].
 * @param transform A suspending function that receives a [FlowCollector] of type [R] and an [Iterable]
 *                  of collected elements of type [T]. This function performs the transformation.
 *                  Remember to call emit on the collector when you want to output the transformed value.
 *
 * @return A new [Flow] that emits the transformed results.
 *
 * @throws IllegalArgumentException if [size] is less than or equal to zero, or [skip] is not in 0..[size].
 */
fun <T, R> Flow<T>.reduceBatchedEmitter(
    size: Int,
    skip: Int = size,
    transform: suspend FlowCollector<R>.(Iterable<T>) -> Unit,
): Flow<R> {
    // The skip range is checked before size, so size = 0 with skip = 0 fails only on the second
    // check.
    require(skip in 0..size) { "skip value must in 0..size. Current given is $skip (size = $size)" }
    require(size > 0) { "size must be positive. Current given is $size" }

    return flow {
        val batch = ArrayDeque<T>(size + 1)
        this@reduceBatchedEmitter.collect { value ->
            batch.addLast(value)
            if (batch.size >= size) {
                transform(batch.toList())
                // Dropping [skip] elements keeps size - skip of them for the next batch.
                repeat(skip) { batch.removeFirst() }
            }
        }
    }
}

/**
 * Collects elements from the [Flow] into batches to perform a reduce-like operation.
 *
 * This function groups the incoming elements into batches and emits transformed
 * results using the specified transformation function. The batch is determined by
 * the [size] parameter, which defines the maximum number of elements per batch.
 * The [skip] parameter indicates how many elements to skip after emitting the batch.
 * If [skip] is equal to the [size], batches will be non-overlapping; if it is
 * less than [size], batches can overlap.
 *
 * @param size The number of elements to collect before performing the transformation.
 * @param skip An optional parameter defining the number of elements to skip before collecting
 *             the next batch, in 0..[size]. Defaults to [size].
 * @param transform A function that receives an [Iterable] of collected elements.
 *                  This function performs the transformation.
 *
 * @return A new [Flow] that emits the transformed results.
 *
 * @throws IllegalArgumentException if [size] is less than or equal to zero, or [skip] is not in 0..[size].
 */
fun <T, R> Flow<T>.reduceBatched(
    size: Int,
    skip: Int = size,
    transform: (Iterable<T>) -> R,
): Flow<R> {
    // These are the same checks as in reduceBatchedEmitter, in the same order.
    require(skip in 0..size) { "skip value must in 0..size. Current given is $skip (size = $size)" }
    require(size > 0) { "size must be positive. Current given is $size" }

    return flow {
        val batch = ArrayDeque<T>(size + 1)
        this@reduceBatched.collect { value ->
            batch.addLast(value)
            if (batch.size >= size) {
                emit(transform(batch.toList()))
                repeat(skip) { batch.removeFirst() }
            }
        }
    }
}

/**
 * Collects elements from the [Flow] into batches and performs operations on each batch.
 * This is similar to the `collect`, that is called for every item in the collector,
 * except it is done in batches, instead of caching them all
 * until the flow finishes/cancels.
 *
 * This function buffers incoming elements until the specified [size] is reached
 * and then calls the provided suspending [action] with the batched list of elements.
 * After invoking [action], it clears the buffer, allowing for new elements to be collected.
 * If the flow is cancelled (using [CancellationException]) the current buffer
 * is also processed.
 *
 * @param size The number of elements to collect before calling the [action].
 * @param action A suspending function that receives a [List] of collected elements of type [T].
 *               This function performs the desired operations on the batched data.
 *
 * @throws IllegalArgumentException if [size] is less than or equal to zero.
 */
suspend fun <T> Flow<T>.collectBatched(
    size: Int,
    action: suspend (List<T>) -> Unit,
) {
    // A size of 0 or less is rejected before any element is collected.
    require(size > 0) { "size must be positive. Current given is $size" }
    // Capacity is one above size, so the list can hold one element past the batch size without
    // growing.
    val buffer = ArrayList<T>(size + 1)

    try {
        collect { value ->
            buffer.add(value)
            if (buffer.size >= size) {
                action(buffer.toList())
                buffer.clear()
            }
        }
    } finally {
        // Only a partial batch can be left here, so action may receive fewer than size elements,
        // but never an empty list.
        if (buffer.isNotEmpty()) {
            // NonCancellable lets the final flush call action even when collection ended by
            // cancellation. Without it, any suspending call in action would throw at once, and the
            // leftover elements would be lost.
            withContext(NonCancellable) {
                action(buffer.toList())
                buffer.clear()
            }
        }
    }
}

/**
 * Collects the elements of the Flow and produces them into a ReceiveChannel.
 * Throw away elements if channel is full.
 *
 * This function launches a coroutine within the provided [CoroutineScope]
 * that collects emitted values from the Flow and sends them to a
 * ReceiveChannel. Can be used to handle scaled intervals of channels with flows.
 *
 * @param scope The [CoroutineScope] in which the coroutine will be launched. It manages
 *              the lifecycle of the coroutine and the ReceiveChannel.
 * @return A [ReceiveChannel] containing the elements emitted by the Flow.
 *         The channel will remain open until the source Flow is closed or an
 *         exception occurs.
 */
fun <T> Flow<T>.collectAsChannel(scope: CoroutineScope) = scope.produce(capacity = Channel.BUFFERED) {
    // The channel belongs to scope, so cancelling scope also stops collection of this flow.
    collect { trySend(it) }
}

/**
 * Collects elements from this suspending buffered [Flow] into batches based on a time interval.
 *
 * This function retrieves data from the flow and groups it into lists of at most [size] elements.
 * The collected batches are then passed to the provided [action] suspending function.
 * The collection of batches occurs at regular intervals defined by [interval].
 * If [triggerOnBuffer] is true, the function retrieves events from the buffer even if it is not yet full.
 * If the coroutine running this function is cancelled and [treatElementsAfterCancel] is true,
 * the function will process the next pending batch.
 *
 * **IMPORTANT:** [treatElementsAfterCancel] may hold the cancellation, incurring in deadlock.
 * Use with caution.
 *
 * **Note:** The flow should be collected inside another coroutine to avoid blocking the main thread.
 *
 * @param T The type of elements in the Flow.
 * @param interval The time interval to wait before retrieving elements from the buffer.
 * @param size The maximum number of events to return in a batch.
 * @param startDelay The initial delay before starting the collection process.
 * @param triggerOnBuffer If true, triggers the [action] when the buffer is not empty
 *        at the time the [interval] elapses.
 * @param treatElementsAfterCancel If true, processes the next pending batch
 *        upon cancellation of the coroutine. This might incur a deadlock,
 *        so use with caution.
 * @param timeSource The time source to use for measuring intervals, default is [TimeSource.Monotonic].
 * @param action A suspending function that processes the collected batch of elements.
 *
 * @throws IllegalArgumentException if [interval] or [startDelay] is not positive.
 *
 * **Example Usage:**
 *
 * ```kotlin
 * val flow = flow {
 *     for (i in 1..10) {
 *          emit(i)
 *          delay(10)
 *     }
 * }
 *
 * // Note: this must run inside another coroutine.
 * flow.collectBatched(interval = 100.milliseconds, size = 5) { batchedData ->
 *     println(batchedData) // Outputs: [1, 2, 3, 4, 5], [6, 7, 8, 9, 10]
 * }
 * ```
 */
suspend fun <T> Flow<T>.collectBatched(
    interval: Duration,
    size: Int,
    startDelay: Duration = interval,
    triggerOnBuffer: Boolean = false,
    treatElementsAfterCancel: Boolean = false,
    timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic,
    action: suspend (List<T>) -> Unit,
) = coroutineScope {


    // The ticks and the upstream values both become channels owned by this scope. That lets one
    // timer coroutine wait on either source, and it ties both producers to the lifetime of this
    // call.
    val intervalReceiver = timeInterval(interval, startDelay, timeSource).collectAsChannel(this)
    val upstreamReceiver = this@collectBatched.collectAsChannel(this)
    // BUFFERED lets the timer coroutine hand over several batches before it suspends because
    // action is slow.
    val batchReceiver = Channel<List<T>>(Channel.BUFFERED)


    launch {
        val buffer = ArrayList<T>(size)
        try {
            for (tick in intervalReceiver) {
                // On each tick the batch is filled with what the upstream already holds, up to
                // [size] elements, without waiting for more.
                while (buffer.size < size) {
                    buffer.add(upstreamReceiver.tryReceive().getOrNull() ?: break)
                }
                val upstreamDone = upstreamReceiver.isClosedForReceive
                if (buffer.size >= size || ((triggerOnBuffer || upstreamDone) && buffer.isNotEmpty())) {
                    batchReceiver.send(buffer.toList())
                    buffer.clear()
                }
                if (upstreamDone && buffer.isEmpty()) break
            }
        } finally {
            batchReceiver.close()
            intervalReceiver.cancel()
        }
    }

    try {
        // The loop stops once the batch channel is closed or this scope is no longer active.
        while (isActive && !batchReceiver.isClosedForReceive) {
            try {
                val batch = batchReceiver.receive()
                // An exception from action is swallowed, so that batch is lost and the next one is
                // still received.
                action(batch)
            } catch (e: Exception) {
                // A failed batch doesn't stop the collection; closing or cancellation ends the loop above.
            }
        }
    } finally {
        // This runs on normal exit and on cancellation alike. consume cancels the batch channel
        // when it finishes, so at most one pending batch, taken without suspending, reaches action
        // here.
        if (treatElementsAfterCancel) {
            batchReceiver.consume {
                // tryReceive never suspends, so this step cannot wait for the timer to produce a
                // new batch.
                if (!isClosedForReceive) {
                    tryReceive().getOrNull()?.let {
                        action(it)
                    }
                }
            }
        }
    }
}

// Default is same of zipWithNext.
/**
 * Applies a transformation to pairs of elements in a [Flow], calculating the difference
 * (or another comparison) between them based on the specified [batch] size.
 *
 * This function collects incoming elements in pairs (or based on the specified [batch] size)
 * and applies the transformation [op] to each pair. The results are emitted as a new [Flow]
 * of type [R].
 *
 * @param batch The number of elements to include in each batch. Defaults to 2, which means
 *              pairs of elements will be processed.
 * @param op A function that takes two elements of type [T] and returns a value of type [R].
 *           This function defines how to compare or transform the two elements in each pair.
 *
 * @return A new [Flow] that emits the transformed results of type [R].
 */
fun <T, R> Flow<T>.deltas(batch: Int = 2, op: (T, T) -> R): Flow<R> {
    // With the default batch of 2, skip is 1. Consecutive batches then share one element, so 1, 4,
    // 9 gives the pairs (1, 4) and (4, 9), as zipWithNext does.
    val skip = batch - 1
    return reduceBatchedEmitter(batch, skip) { list ->
        val it = list.iterator()
        // Only the first two elements of each batch reach op. A batch larger than 2 passes its
        // first and second elements, not its first and last.
        emit(op(it.next(), it.next()))
    }
}

/**
 * Collects elements from the [Flow] into pairs and compares them
 * to emit the difference between current and previous value.
 *
 * This function processes the incoming elements in pairs and calculates the
 * difference between them using the subtraction operator. The results are emitted
 * as a new [Flow] of integers.
 *
 * **Note**: This is a tuned-up version of `deltas`, for Int values.
 *
 * @return A new [Flow] that emits the results of the difference between current and previous value.
 */
fun Flow<Int>.deltasInt(): Flow<Int> {
    val size = 2
    val skip = size - 1
    // With size fixed at 2 and skip at 1, this check always passes.
    require(skip in 0..size) { "skip value must in 0..size. Current given is $skip (size = $size)" }

    return flow {
        // Capacity size + 1 leaves room for the incoming element before the removal runs.
        val batch = ArrayDeque<Int>(size + 1)

        // Will optimize removals given condition.
        val removeElementsFun: () -> Unit = if (skip == size) batch::clear else {
            { repeat(skip) { batch.removeFirst() } }
        }

        collect(DeltasIntCollector<Int>(batch, size, this, removeElementsFun))
    }
}

/**
 * Collects elements from the [Flow] into pairs and compares them
 * to emit the difference between current and previous value.
 *
 * This function processes the incoming elements in pairs and calculates the
 * difference between them using the subtraction operator. The results are emitted
 * as a new [Flow] of longs.
 *
 * **Note**: This is a tuned-up version of `deltas`, for long values.
 *
 * @return A new [Flow] that emits the results of the difference between current and previous value.
 */
fun Flow<Long>.deltasLong(): Flow<Long> {
    val size = 2
    val skip = size - 1
    // Same fixed values as in deltasInt, so this check always passes.
    require(skip in 0..size) { "skip value must in 0..size. Current given is $skip (size = $size)" }

    return flow {
        val batch = ArrayDeque<Any?>(size + 1)

        // Will optimize removals given condition.
        val removeElementsFun: () -> Unit = if (skip == size) batch::clear else {
            { repeat(skip) { batch.removeFirst() } }
        }

        collect(DeltasLongCollector<Long>(batch, size, this, removeElementsFun))
    }
}

/**
 * Collects elements from the [Flow] into pairs and compares them
 * to emit the difference between current and previous value.
 *
 * This function processes the incoming elements in pairs and calculates the
 * difference between them using the timeDiff() function. The results are emitted
 * as a new [Flow] of Durations.
 *
 * **Note**: This is a tuned-up version of `deltas`, for Durations values (duration between
 * marks).
 *
 * @return A new [Flow] that emits the results of the difference between current and previous value.
 */
fun Flow<ComparableTimeMark>.deltas(): Flow<Duration> {
    val size = 2
    val skip = size - 1
    // Same fixed values as in deltasInt, so this check always passes.
    require(skip in 0..size) { "skip value must in 0..size. Current given is $skip (size = $size)" }

    return flow {
        val batch = ArrayDeque<ComparableTimeMark>(size + 1)

        // Will optimize removals given condition.
        val removeElementsFun: () -> Unit = if (skip == size) batch::clear else {
            { repeat(skip) { batch.removeFirst() } }
        }

        collect(DeltasCollector<ComparableTimeMark>(batch, size, this, removeElementsFun))
    }
}


/**
 * A flow extension designed to control the emission rate and buffering of a flow
 * based on a [sampleFrequency] and a specified [timeFrame]. This operator
 * can throttle the emission of items from the upstream flow while managing an
 * internal buffer to accommodate varying data rates, depending on buffer size
 * and %fluctuation.
 *
 * By, if possible, only buffering at the start of the emission, it should allow
 * for frame to frame smooth operation. In the worst case scenario, buffer is
 * present throughout the collection, with minimal retention and immediate
 * emission.
 *
 * The resulting flow will emit items from the upstream at the desired rate,
 * managing backpressure by buffering items when the upstream emission rate
 * exceeds the downstream rate. If the upstream rate falls below the desired
 * maximum, the buffered items will be emitted immediately to maintain the
 * specified during construction downstream rate.
 *
 * @param timeFrame The duration for which the flow will emit items.
 * @param sampleFrequency A StateFlow that emits the current sample &frequency,
 * used to calculate the number of emissions per time frame. It can change,
 * to accommodate variable upstream frequencies.
 * @param bufferSize The maximum number of items to buffer.
 * @param frequencyChangeBufferSizePercentage The %fluctuation for the
 * actual buffer size. This is to prevent rapid changes in the buffer size,
 * so the emission rate can adjust smoothly in response to changes
 * in the upstream flow. E.g.: A Buffer Size of 256, with %fluctuation of 30, will
 * be able to have 332 items at its 'upperside', and 179 items at its 'lowerside'.
 * Change of buffer size should only occur if the buffer exceeds those sides or
 * return back to normal, operating on exactly 256 elements.
 * @param timeSource The time source to use for time calculations. Defaults to [Monotonic].
 * @return A flow of type [T] that emits items based on the specified
 * parameters.
 */
fun <T> Flow<T>.flowControl(
    sampleFrequency: StateFlow<Float>,
    bufferSize: Int,
    timeFrame: Duration = 16.666.toDuration(DurationUnit.MILLISECONDS),
    frequencyChangeBufferSizePercentage: Float = 30f,
    timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic,
): Flow<T> {
    require(timeFrame.isPositive()) { "timeFrame should be positive ($timeFrame)" }
    val logger = acquisitionLogModule.getLogger("FlowControl")
    return channelFlow {
        // All three sources become channels in the channelFlow scope, so one select can wait on
        // whichever is ready first.
        val upstreamReceiver = this@flowControl.collectAsChannel(this)
        val intervalReceiver = timeInterval(timeFrame, timeSource = timeSource).collectAsChannel(this)
        val sampleFrequencyChannel = sampleFrequency.collectAsChannel(this)

        val buffer = ArrayDeque<T>()
        var isBuffering = false

        // With bufferSize = 256 and a percentage of 30, 256 * 1.3 = 332.8, which truncates to 332.
        val upperLimit = (bufferSize * (1 + (frequencyChangeBufferSizePercentage / 100f))).toInt()
        // With bufferSize = 256 and a percentage of 30, 256 * 0.7 = 179.2, which truncates to 179.
        // Because toInt truncates, both limits round toward zero.
        val lowerLimit = (bufferSize * (1 - (frequencyChangeBufferSizePercentage / 100f))).toInt()

        logger.d { "Initializing. UpperLimit: $upperLimit  LowerLimit: $lowerLimit" }

        // The result is how many samples fall into one frame. For example, a 16.666 ms frame at
        // 1000 Hz gives 16.666 per tick. It is kept as a Float so the fractional part can build up
        // across ticks.
        fun calculateNumberOfEmissionsPerTick(newFs: Float): Float =
            (timeFrame.toDouble(DurationUnit.SECONDS) * newFs).toFloat()

        // This is seeded from the current StateFlow value so the first tick has a rate before any
        // frequency update arrives.
        var numberOfEmissionsPerTick = calculateNumberOfEmissionsPerTick(sampleFrequency.value)

        var numSamplesToSendOnNextChunk = 0f

        try {
            // The loop ends when upstream is closed for receive or the scope is cancelled.
            while (isActive && !upstreamReceiver.isClosedForReceive) {
                // Each pass of the loop handles exactly one event: an upstream value, a tick, or a
                // frequency change.
                select {
                    upstreamReceiver.onReceiveCatching { result ->
                        if (result.isSuccess) buffer.addLast(result.getOrThrow())
                    }
                    intervalReceiver.onReceive {
                        // Buffering starts at the start of the emission, until bufferSize items
                        // are held; it starts again only when the buffer runs dry.
                        if (buffer.isEmpty()) isBuffering = true
                        if (isBuffering && buffer.size >= bufferSize) isBuffering = false
                        if (!isBuffering) {
                            // Outside the upper and lower sides the rate is nudged by one item per
                            // tick until the buffer is back to its nominal size.
                            val correction = when {
                                buffer.size > upperLimit -> 1f
                                buffer.size < lowerLimit -> -1f
                                else -> 0f
                            }
                            numSamplesToSendOnNextChunk += numberOfEmissionsPerTick + correction
                            val toSend = numSamplesToSendOnNextChunk.toInt().coerceIn(0, buffer.size)
                            // The fractional part is kept for the following ticks.
                            numSamplesToSendOnNextChunk -= toSend
                            repeat(toSend) { send(buffer.removeFirst()) }
                        }
                    }
                    sampleFrequencyChannel.onReceive { newFs ->
                        numberOfEmissionsPerTick = calculateNumberOfEmissionsPerTick(newFs)
                        logger.d { "Sample frequency changed to $newFs: $numberOfEmissionsPerTick per ${timeFrame}" }
                    }
                }
            }
        } finally {
            // The output is closed first so collectors see completion. Then the three input
            // channels are cancelled so their producer coroutines stop and the channelFlow scope
            // can finish.
            this@channelFlow.channel.close()
            intervalReceiver.cancel()
            upstreamReceiver.cancel()
            sampleFrequencyChannel.cancel()
        }
    }
}

/**
 * Switches between a blinking state and a constant state based on the
 * incoming boolean values from the [Flow]. The transitions between
 * states are governed by the specified [blinkInterval].
 *
 * When the flow emits `true`, the state will blink between `true` and
 * `false` at the interval defined by [blinkInterval]. For the first half
 * of the interval, `true` is emitted, and for the second half, `false`
 * is emitted, creating a blinking effect. When the flow emits `false`,
 * the state switches to constantly emitting `false` without any blinking.
 *
 * If the upstream flow is cancelled, the state becomes constantly
 * emitting `false`.
 *
 * **Example Usage:**
 *
 * ```kotlin
 * val myFlow = flow {
 *     emit(true)           // Start blinking
 *     delay(1000)
 *     emit(false)          // Switch to constant state
 *     delay(500)
 *     emit(true)           // Start blinking again
 *     delay(1000)
 *     emit(false)          // Switch to constant state
 *     delay(500)
 *     throw CancellationException("Cancelled by the flow producer") // Cancel the flow, switch to constant state
 * }
 *
 * // Example: Use the transformed flow (will switch to constant state after cancellation)
 * myFlow.switchToBlinker(500.milliseconds).collect { value ->
 *     println(value) // Output blinking pattern or stops when cancelled
 * }
 *
 * ```
 *
 * @param blinkInterval The duration for the blinking effect when true is emitted.
 * @param timeSource The time source used for measuring the intervals. Defaults to Monotonic.
 * @return A [Flow] that emits the current blinking state.
 */
fun Flow<Boolean>.switchToBlinker(blinkInterval: Duration, timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic) = channelFlow {
    var flag = false
    var shouldBlink = false

    // Half of the interval on, half off.
    val blinker = timeInterval(
        blinkInterval / 2,
        timeSource = timeSource,
    ) {
        if (shouldBlink) {
            flag = !flag
            send(flag)
        }
    }
    // Collecting inside try makes the blinker cleanup run on every path out of this block.
    try {
        collect { blink ->
            if (blink && !shouldBlink) {
                // A new blinking period starts with the "on" half.
                flag = true
                send(true)
            }
            shouldBlink = blink
            if (!blink) {
                flag = false
                send(false)
            }
        }
    } finally {
        // The blinker is cancelled once collection of the upstream ends, whether normally, by
        // exception or by cancellation.
        blinker.cancel()
    }
}

/**
 * Windows by using a [splitCondition]: whenever the condition is false,
 * it will emit a new flow.
 * The current flow will hold the previous value and the value
 * that triggered the splitCondition:
 *
 * E.g.: [window[0]: (*||*); window[1]: (_||_)]
 *
 * [,] - Split.
 * [(] - StartFlow.
 * [)] - EndFlow.
 * [|] - Upstream value emission on the streams.
 *
 * The splits will never occur before the first element is received.
 *
 * Note: values must be consumed before a new flow is emitted.
 *
 */
fun <T> Flow<T>.window(splitCondition: (previous: T, current: T) -> Boolean): Flow<Flow<T>> = channelFlow {
    // A window channel exists before the first upstream value, so the first window opens as soon
    // as collection starts.
    var currentChannel = obtainNewChannel()
    var previous: T? = null
    collect { current ->
        val last = previous
        // The value that triggers the split still goes to the window that was open.
        currentChannel.send(current)
        if (last != null && !splitCondition(last, current)) {
            currentChannel.close()
            currentChannel = obtainNewChannel()
        }
        previous = current
    }
    // Closing the last window completes its flow, so a consumer of the final window does not wait
    // forever.
    currentChannel.close()
}


suspend fun <T> ProducerScope<Flow<T>>.obtainNewChannel(): Channel<T> {
    // This is a rendezvous channel. Each send into a window suspends until that window's flow is
    // collected, which is why values must be consumed before the next window is emitted.
    val newChannel = Channel<T>()
    // The flow is published downstream before the channel is returned, so the consumer can start
    // collecting before any value is sent into it.
    send(newChannel.consumeAsFlow())
    return newChannel
}
