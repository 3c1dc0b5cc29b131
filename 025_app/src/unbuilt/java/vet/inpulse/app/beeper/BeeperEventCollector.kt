/*
 * Turns beeper events into changes on one shared synthesizer. An Allocate event builds and starts
 * the synthesizer when no beepers exist. It then wires a new tone voice into it, registers the
 * beeper under a fresh handle and resumes the waiting caller with it or with the error. A Release
 * event unwires and unregisters the beeper, and calls StartEngine.stopSynth once none remain. The
 * beeper map's emptiness decides when a synthesizer is created or stopped, so the map and
 * synth.element must change together.
 */
package vet.inpulse.app.beeper

import com.jsyn.unitgen.LineOut
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class BeeperEventCollector(
    private val beepers: MutableMap<Int, BeeperImpl>,
    private val synth: Ref.ObjectRef<BeeperSynthesizer?>,
    private val engine: JSynthBeeperEngine,
    private val scope: CoroutineScope
) : FlowCollector<BeeperEvent> {
    override suspend fun emit(value: BeeperEvent) {
        when (value) {
            is BeeperEvent.Allocate -> {
                try {
                    // An empty map counts as no running synthesizer, so a fresh one is built and
                    // replaces synth.element.
                    if (beepers.isEmpty()){
                        val lineOut = LineOut()

                        // Create the synthesizer for the first beeper
                        val synthesizer = engine.createSynthOp()
                        synthesizer.add(lineOut)
                        synthesizer.start()
                        // The line output is started as its own unit after the synthesizer starts,
                        // so it can carry the voices' audio.
                        synthesizer.startUnit(lineOut)

                        synth.element = BeeperSynthesizer(synthesizer, lineOut)
                    }

                    val synth = synth.element

                    if (synth != null) {
                        // Create new Beeper
                        val toneVoice = ToneVoice()
                        val toneVoiceUnit = ToneVoiceUnit(toneVoice)
                        synth.add(toneVoiceUnit)

                        // Always mix into both channels (mono -> stereo).
                        toneVoiceUnit.output.connect(0, synth.output, 0)
                        // The voice's single output goes to both channels 0 and 1, so it plays on
                        // the left and right alike.
                        toneVoiceUnit.output.connect(0, synth.output, 1)

                        // create beeper and register it
                        val handle = engine.nextHandle
                        // The handle is read and then incremented, so with nextHandle at 3 this
                        // beeper gets 3 and the next gets 4.
                        engine.nextHandle++

                        val impl = BeeperImpl(handle, engine.events, toneVoice, toneVoiceUnit)
                        beepers[handle] = impl

                        value.continuation.resume(impl)
                    } else {
                        IllegalStateException("Failed to create Synthesizer").also {
                            it.printStackTrace()
                            value.continuation.resumeWithException(it)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    value.continuation.resumeWithException(e)
                }
            }

            is BeeperEvent.Release -> {
                // A handle that is unknown or already released is ignored, so a repeated Release
                // has no effect.
                val b = beepers[value.handle] ?: return
                // Disconnect + remove the beeper, close if synth empty

                val toneVoiceUnit = b.unit
                synth.element?.apply {
                    toneVoiceUnit.output.disconnect(0, output, 0)
                    toneVoiceUnit.output.disconnect(0, output, 1)
                    remove(toneVoiceUnit)
                }
                beepers.remove(b.handle)

                if (beepers.isEmpty()) {
                    StartEngine.stopSynth(synth)
                }
            }
        }
    }
}
