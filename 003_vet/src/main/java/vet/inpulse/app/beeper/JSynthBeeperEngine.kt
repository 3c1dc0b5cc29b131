/*
 * Runs every beeper operation through one shared event flow that a single coroutine, launched by
 * startEngine, collects in order. allocateBeeper waits for that collector to start, then emits an
 * Allocate event carrying its own continuation. The collector builds the synthesizer on the first
 * allocation, wires a new voice into it and resumes the caller with a BeeperImpl. Release and Play
 * events name a beeper by handle, and releasing the last beeper stops the synthesizer. startEngine
 * must run before allocateBeeper is called.
 */
package vet.inpulse.app.beeper

import com.jsyn.Synthesizer
import com.jsyn.instruments.SubtractiveSynthVoice
import com.jsyn.unitgen.LineOut
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

class JSynthBeeperEngine(
    private val createSynthOp: () -> Synthesizer,
) : BeeperEngine {

    /**
     * With 32 extra slots and DROP_OLDEST, emitters never suspend, and a backlog beyond 32 events
     * discards the oldest ones.
     */
    private val events = MutableSharedFlow<BeeperEvent>(
        extraBufferCapacity = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * Only the collector increments this, so handles count up from 0 and are never reused.
     */
    private var nextHandle = 0

    /**
     * Set by the collector and polled from other coroutines by waitUntilEngineStarted.
     */
    private var engineStarted by atomic(false)

    override fun startEngine(scope: CoroutineScope) {
        scope.launch {
            var synth: BeeperSynthesizer? = null
            // Shared by the last-release path and the finally block, so the synthesizer is stopped
            // and cleared the same way in both.
            fun stopSynth() {
                synth?.stop()
                synth = null
            }
            try {
                // Only the collector touches this map, and it handles one event at a time, so the
                // map needs no locking.
                val beepers = mutableMapOf<Int, BeeperImpl<SubtractiveSynthVoice>>()
                events
                    .onStart { engineStarted = true }
                    .collect { event ->
                        when (event) {
                            is BeeperEvent.Allocate -> try {
                                // A fresh synthesizer is built on the first allocation and again
                                // after every beeper has been released; the line out is added
                                // before the synthesizer starts and started after it.
                                if (beepers.isEmpty()) {
                                    val lineOut = LineOut()
                                    val synthesizer = createSynthOp()
                                    synthesizer.add(lineOut)
                                    synthesizer.start()
                                    synthesizer.startUnit(lineOut)
                                    synth = BeeperSynthesizer(synthesizer, lineOut)
                                }

                                synth?.let { synth ->
                                    val oscillator = SubtractiveSynthVoice().apply {
                                        usePreset(0)
                                    }
                                    synth.add(oscillator)
                                    // Output 0 of the voice feeds both line-out inputs, 0 and 1,
                                    // so the beep is heard on both channels.
                                    oscillator.output.connect(0, synth.output, 0)
                                    oscillator.output.connect(0, synth.output, 1)

                                    val beeper = BeeperImpl(
                                        handle = nextHandle++,
                                        eventQueue = events,
                                        oscillator = oscillator
                                    )
                                    beepers[beeper.handle] = beeper
                                    event.continuation.resume(beeper)
                                } ?: run {
                                    val ex = IllegalStateException("Failed to create Synthesizer")
                                    ex.printStackTrace()
                                    event.continuation.resumeWithException(ex)
                                }
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                                event.continuation.resumeWithException(ex)
                            }

                            is BeeperEvent.Release -> {
                                // Unknown handles, such as a second release of the same beeper,
                                // are ignored.
                                val beeper = beepers[event.handle] ?: return@collect

                                beeper.oscillator.apply {
                                    synth?.let { synth ->
                                        output.disconnect(0, synth.output, 0)
                                        output.disconnect(0, synth.output, 1)
                                        synth.remove(this)
                                    }
                                }

                                beepers.remove(beeper.handle)
                                if (beepers.isEmpty()) {
                                    stopSynth()
                                }
                            }

                            is BeeperEvent.Play -> {
                                val beeper = beepers[event.handle] ?: return@collect
                                // A Play event is dropped when no synthesizer exists.
                                val synth = synth ?: return@collect

                                // For example, durationMs 250 becomes 0.25, so noteOff is
                                // scheduled 0.25 s after noteOn's timestamp.
                                val durationSeconds = event.durationMs / 1000.0
                                val now = synth.createTimeStamp()
                                beeper.oscillator.apply {
                                    noteOn(event.freq, 1.0, now)
                                    noteOff(now.makeRelative(durationSeconds))
                                }
                            }
                        }
                    }
            } finally {
                // On cancellation or failure the flag is cleared, so later allocations wait again
                // and then fail.
                stopSynth()
                engineStarted = false
            }
        }
    }

    override suspend fun allocateBeeper(): Beeper {
        waitUntilEngineStarted()
        return suspendCancellableCoroutine {
            // The collector resumes this continuation later, from the Allocate branch.
            val accepted = events.tryEmit(BeeperEvent.Allocate(it))
            if (!accepted) {
                it.resumeWithException(IllegalStateException("Failed to send the event to beeper engine"))
            }
        }
    }

    private suspend fun waitUntilEngineStarted(timeout: Duration = 1.seconds) {
        var counter = 0
        val delay = 100L
        // With the defaults, 1000 ms / 100 ms gives 10, so the loop waits at most 10 polls of 100
        // ms.
        val maxCounter = (timeout.toDouble(DurationUnit.MILLISECONDS) / delay).toInt()
        while (!engineStarted && counter++ < maxCounter) {
            delay(delay)
        }
        if (!engineStarted) {
            error("Failed to allocate beeper: Engine was not started")
        }
    }

}
