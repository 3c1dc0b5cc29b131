/*
 * Reads and writes byte layouts shared by PPG messages. These are a 5-byte sensor state that packs
 * pairs of 4-bit values into nibbles, and calibration parameters made of two states, a window byte
 * and a run of 36-byte control-phase configs. The last is a 2-byte diagnosis bitmask. Each write
 * function has a read that consumes the same bytes in the same order, so a change to one must be
 * mirrored in the other.
 */
package vet.inpulse.miroza.core.protocol.ppg

import kotlin.experimental.and
import kotlin.experimental.inv
import okio.BufferedSink
import okio.BufferedSource
import vet.inpulse.miroza.core.device.data.PpgCalibrationParameters
import vet.inpulse.miroza.core.device.data.PpgDiagnosis
import vet.inpulse.miroza.core.device.data.PpgSampleStatus
import vet.inpulse.miroza.core.device.data.PpgState

object PpgCommonSerializer {

    /**
     * @param state - current state of measurement system.
     *
     * * Byte 0: RED PD gain levels:
     *      * 7:4 bits are for gainRed1
     *      * 3:0 bits are for gainRed2
     * * Byte 1: IR PD gain levels:
     *      * 7:4 bits are for gainIR1
     *      * 3:0 bits are for gainIR2
     * * Byte 2: RED LED current
     * * Byte 3: IR LED current
     * * Byte 4: current sample status:
     *      * 7:4: bits for current state per [PpgSampleStatus.byte]
     *      * 3:0: bits for current ambdac value
     */
    fun writePpgStateV2(sink: BufferedSink, state: PpgState) {
        // Gain 1 goes in the high nibble and gain 2 in the low one; gains 3 and 5 give 0x35. Gain
        // 2 is masked to 4 bits, and writeByte drops any gain 1 bits above bit 7.
        val gainRed = assembleBitField(state.gainRed1.toByte(), state.gainRed2.toByte(), 0b1111.toByte())
        val gainIr = assembleBitField(state.gainIR1.toByte(), state.gainIR2.toByte(), 0b1111.toByte())
        val status = assembleBitField(state.status.byte, state.ambdac.toByte(), 0b1111.toByte())
        sink.writeByte(gainRed)
        sink.writeByte(gainIr)
        // writeByte keeps only the low 8 bits, so LED currents 0–255 round-trip through the
        // unsigned reads below.
        sink.writeByte(state.ledRed)
        sink.writeByte(state.ledIR)
        sink.writeByte(status)
    }

    fun readPpgStateV2(source: BufferedSource): PpgState {
        // Widening through UByte makes a byte such as 0xC8 read as 200 rather than -56, which
        // matters most for the LED currents.
        val gains = source.readByte().toUByte().toInt()    // Red gains
        val gaini = source.readByte().toUByte().toInt()    // IR gains
        val ledr  = source.readByte().toUByte().toInt()    // PpgLedRed
        val ledi  = source.readByte().toUByte().toInt()    // PpgLedIr
        val status = source.readByte().toUByte().toInt()   // State + AMBDAC
        // Splits each byte back into nibbles; 0x35 gives gainRed1 3 and gainRed2 5.
        return PpgState(
            gainRed1 = (gains and 0b11110000) shr 4,
            gainRed2 = gains and 0b1111,
            ledRed = ledr,
            gainIR1 = (gaini and 0b11110000) shr 4,
            gainIR2 = gaini and 0b1111,
            ledIR = ledi,
            ambdac = status and 0b1111,
            status = PpgSampleStatus.fromByte(((status and 0b11110000) shr 4).toByte())
        )
    }

    /**
     * With maskLower 0b1111, the inverted mask sign-extends to 0xFFFFFFF0, its four trailing zeros
     * make the shift 4, and upper 3 with lower 5 yields 0x35.
     */
    private fun assembleBitField(upper: Byte, lower: Byte, maskLower: Byte): Int {
        val maskUpper = maskLower.inv().toInt()
        val shift = Integer.numberOfTrailingZeros(maskUpper)
        val resultUpper = upper.toInt().shl(shift) and maskUpper
        val resultLower = (lower and maskLower).toInt()
        return resultUpper or resultLower
    }

    /**
     * Write PPG Calibration Parameters: both states, the control window, then every control-phase config
     */
    fun writePpgCalibrationParametersV2(sink: BufferedSink, params: PpgCalibrationParameters.V2): Unit = with (params) {
        writePpgStateV2(sink, leadOffEvaluationState)
        writePpgStateV2(sink, initialCalibrationState)
        // A single byte, read back unsigned, so windows of 0–255 round-trip.
        sink.writeByte(controlWindow)
        for (c in controlPhaseConfigOrder) writePpgControlPhaseConfig(sink, c)
    }

    /**
     * Read PPG Calibration Parameters; control-phase configs are read while 28 more bytes are available
     */
    fun readPpgCalibrationParametersV2(source: BufferedSource): PpgCalibrationParameters.V2 {
        val leadOffEvaluationState = readPpgStateV2(source)
        val initialCalibrationState = readPpgStateV2(source)
        val controlWindow = source.readByte().toUByte().toInt()
        val controlPhaseConfigList = mutableListOf<PpgCalibrationParameters.ControlPhaseConfig>()
        // The config list carries no count, so this loop keeps reading configs while request finds
        // enough buffered bytes. The parameters must therefore end the source, and an empty tail
        // yields an empty list.
        while (source.request(28)) controlPhaseConfigList.add(readPpgControlPhaseConfig(source))
        return PpgCalibrationParameters.V2(
            leadOffEvaluationState, initialCalibrationState, controlWindow, controlPhaseConfigList
        )
    }

    /**
     * Write PPG Parameters for some control-phase as defined in [ControlPhaseConfig]
     */
    fun writePpgControlPhaseConfig(sink: BufferedSink, config: PpgCalibrationParameters.ControlPhaseConfig): Unit =
        with (sink) {
            // Each config is four single bytes then eight little-endian ints, 36 bytes in all; the
            // phase goes out as its hardware byte and comes back through ControlPhase.fromByte.
            writeByte(config.controlPhase.hwByte.toInt())
            writeByte(config.minValue)
            writeByte(config.maxValue)
            writeByte(config.step)
            writeIntLe(config.redMin)
            writeIntLe(config.redMax)
            writeIntLe(config.aRedMin)
            writeIntLe(config.aRedMax)
            writeIntLe(config.irMin)
            writeIntLe(config.irMax)
            writeIntLe(config.aIrMin)
            writeIntLe(config.aIrMax)
        }

    /**
     * Read PPG Parameters for some control-phase as defined in [ControlPhaseConfig]
     */
    fun readPpgControlPhaseConfig(source: BufferedSource): PpgCalibrationParameters.ControlPhaseConfig =
        with (source) {
            // Fields are read in exactly the order writePpgControlPhaseConfig writes them;
            // swapping any two would shift every value after them.
            val controlPhase = readByte()
            val minValue = readByte().toUByte().toInt()
            val maxValue = readByte().toUByte().toInt()
            val step = readByte().toUByte().toInt()
            val redMin = readIntLe()
            val redMax = readIntLe()
            val aRedMin = readIntLe()
            val aRedMax = readIntLe()
            val irMin = readIntLe()
            val irMax = readIntLe()
            val aIrMin = readIntLe()
            val aIrMax = readIntLe()
            PpgCalibrationParameters.ControlPhaseConfig(
                PpgCalibrationParameters.ControlPhase.fromByte(controlPhase),
                minValue, maxValue, step,
                redMin, redMax, aRedMin, aRedMax, irMin, irMax, aIrMin, aIrMax
            )
        }



    /**
     * De-serialize 2-byte mask to [PpgDiagnosis]
     */
    fun readPpgDiagnosis(source: BufferedSource): PpgDiagnosis {
        // Byte one holds five flags in bits 4 to 0, and bits 7 to 5 are ignored; byte two holds
        // eight flags, bit 7 down to bit 0. For example, bytes 0x10, 0x01 set only PD_ALM and
        // INPSCLED.
        val b1 = source.readByte().toUByte().toInt()
        val b2 = source.readByte().toUByte().toInt()
        return PpgDiagnosis(
            PD_ALM = (b1 and (1 shl 4)) > 0,
            LED_ALM = (b1 and (1 shl 3)) > 0,
            LED1OPEN = (b1 and (1 shl 2)) > 0,
            LED2OPEN = (b1 and (1 shl 1)) > 0,
            LEDSC = (b1 and (1 shl 0)) > 0,

            OUTPSHGND = (b2 and (1 shl 7)) > 0,
            OUTNSHGND = (b2 and (1 shl 6)) > 0,
            PDOC = (b2 and (1 shl 5)) > 0,
            PDSC = (b2 and (1 shl 4)) > 0,
            INNSCGND = (b2 and (1 shl 3)) > 0,
            INPSCGND = (b2 and (1 shl 2)) > 0,
            INNSCLED = (b2 and (1 shl 1)) > 0,
            INPSCLED = (b2 and (1 shl 0)) > 0,
        )
    }

    /**
     * Serialize [PpgDiagnosis] into a 2-byte mask
     */
    fun writePpgDiagnosis(sink: BufferedSink, diagnosis: PpgDiagnosis) {
        // ORs bitIfTrue into the running mask when the flag is set and returns the mask unchanged
        // otherwise.
        fun maskIfTrue(original: Int, bitIfTrue: Int, flag: Boolean): Int = original or (if (flag) bitIfTrue else 0)

        // The first byte uses bits 4 to 0, the same positions readPpgDiagnosis tests; PD_ALM plus
        // LEDSC gives 0x11.
        var left4 = 0
        left4 = maskIfTrue(left4, 0b10000, diagnosis.PD_ALM)
        left4 = maskIfTrue(left4, 0b01000, diagnosis.LED_ALM)
        left4 = maskIfTrue(left4, 0b00100, diagnosis.LED1OPEN)
        left4 = maskIfTrue(left4, 0b00010, diagnosis.LED2OPEN)
        left4 = maskIfTrue(left4, 0b00001, diagnosis.LEDSC)

        // The second byte uses all eight bits, from OUTPSHGND at bit 7 down to INPSCLED at bit 0.
        var right4 = 0
        right4 = maskIfTrue(right4, 0b10000000, diagnosis.OUTPSHGND)
        right4 = maskIfTrue(right4, 0b01000000, diagnosis.OUTNSHGND)
        right4 = maskIfTrue(right4, 0b00100000, diagnosis.PDOC)
        right4 = maskIfTrue(right4, 0b00010000, diagnosis.PDSC)
        right4 = maskIfTrue(right4, 0b00001000, diagnosis.INNSCGND)
        right4 = maskIfTrue(right4, 0b00000100, diagnosis.INPSCGND)
        right4 = maskIfTrue(right4, 0b00000010, diagnosis.INNSCLED)
        right4 = maskIfTrue(right4, 0b00000001, diagnosis.INPSCLED)

        sink.writeByte(left4)
        sink.writeByte(right4)
    }
}
