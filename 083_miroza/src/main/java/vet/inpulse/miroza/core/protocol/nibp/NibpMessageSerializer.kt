/*
 * Encodes and decodes NIBP command payloads as fixed little-endian byte layouts over okio sinks
 * and sources. Each write function has a matching read function that consumes the same fields in
 * the same order, so any change to one must be mirrored in the other. Floats travel as their raw
 * 32-bit IEEE bits, so they round-trip exactly, NaN payloads included. The read functions only
 * ever return a successful Result, and a source that runs out of bytes makes okio throw instead.
 */
package vet.inpulse.miroza.core.protocol.nibp

import okio.BufferedSink
import okio.BufferedSource
import vet.inpulse.miroza.core.protocol.message.NibpCalibrationParameters
import vet.inpulse.miroza.core.protocol.message.SetNibpCalibrationParameters
import vet.inpulse.miroza.core.protocol.message.SetNibpCalibrationPressure
import vet.inpulse.miroza.core.protocol.message.StartNibp

class NibpMessageSerializer {
    companion object {
        fun writeStartNibp(sink: BufferedSink, message: StartNibp) {
            sink.writeShortLe(message.maxPressure.toInt())
            sink.writeShortLe(message.slope.toInt())
            sink.writeByte(message.finalCuffPressure.toInt())
            sink.writeByte(message.minimumCurrent.toInt())
            sink.writeByte(message.noCuffTime.toInt())
            sink.writeIntLe(message.controlP.toRawBits())
            sink.writeIntLe(message.controlI.toRawBits())
            sink.writeIntLe(message.controlD.toRawBits())
        }

        /**
         * Fields are read in exactly the order writeStartNibp writes them, because a swapped field
         * would shift every field after it.
         */
        fun readStartNibp(source: BufferedSource): Result<StartNibp> {
            return Result.success(
                StartNibp(
                    maxPressure = source.readShortLe(),
                    slope = source.readShortLe(),
                    finalCuffPressure = source.readByte(),
                    minimumCurrent = source.readByte(),
                    noCuffTime = source.readByte(),
                    controlP = Float.fromBits(source.readIntLe()),
                    controlI = Float.fromBits(source.readIntLe()),
                    controlD = Float.fromBits(source.readIntLe()),
                )
            )
        }

        /**
         * The 4-byte float layout here is the same one writeSetNibpCalibrationParameters uses.
         */
        fun writeNibpCalibrationParameters(sink: BufferedSink, calibrationGain: Float) {
            sink.writeIntLe(calibrationGain.toRawBits())
        }

        fun readNibpCalibrationParameters(source: BufferedSource): Result<NibpCalibrationParameters> {
            return Result.success(
                NibpCalibrationParameters(
                    calibrationGain = Float.fromBits(source.readIntLe())
                )
            )
        }

        fun writeSetNibpCalibrationParameters(sink: BufferedSink, calibrationGain: Float) {
            sink.writeIntLe(calibrationGain.toRawBits())
        }

        fun readSetNibpCalibrationParameters(source: BufferedSource): Result<SetNibpCalibrationParameters> {
            return Result.success(
                SetNibpCalibrationParameters(
                    calibrationGain = Float.fromBits(source.readIntLe())
                )
            )
        }

        /**
         * The pressure is written as two bytes, low byte first.
         */
        fun writeSetNibpCalibrationPressure(sink: BufferedSink, pressure: Short) {
            sink.writeShortLe(pressure.toInt())
        }

        fun readSetNibpCalibrationPressure(source: BufferedSource): Result<SetNibpCalibrationPressure> {
            return Result.success(
                SetNibpCalibrationPressure(
                    pressure = source.readShortLe()
                )
            )
        }
    }
}
