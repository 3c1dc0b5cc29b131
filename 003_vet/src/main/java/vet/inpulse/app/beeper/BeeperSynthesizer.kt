/*
 * Wraps a Synthesizer, delegating every call to it, and exposes the given LineOut's input port as
 * output.
 */
package vet.inpulse.app.beeper

import com.jsyn.Synthesizer
import com.jsyn.ports.UnitInputPort
import com.jsyn.unitgen.LineOut

internal class BeeperSynthesizer(
    synth: Synthesizer,
    private val lineOut: LineOut
) : Synthesizer by synth {
    val output: UnitInputPort get() = lineOut.input
}
