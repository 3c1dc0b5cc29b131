/*
 * Simulates a non-invasive blood pressure module for a virtual device by answering protocol
 * messages on the output flow. A StartNibp request is acknowledged and launches a coroutine that
 * takes the next sample generator in round-robin order. That coroutine emits packets of ten
 * samples at a pace set by the sampling frequency, until the generator runs out. The job field,
 * guarded by lock when a procedure starts, lets only one procedure run at a time. Calibration
 * requests are always refused with a Nack.
 */
package vet.inpulse.miroza.core.device.virtual.processors

import kotlin.math.roundToLong
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

import vet.inpulse.miroza.core.device.data.converters.toDeviceData
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.protocol.message.Ack
import vet.inpulse.miroza.core.protocol.message.GetNibpCalibrationParameters
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.ModulePacket
import vet.inpulse.miroza.core.protocol.message.Nack
import vet.inpulse.miroza.core.protocol.message.NibpDataMessage
import vet.inpulse.miroza.core.protocol.message.NibpModuleSample
import vet.inpulse.miroza.core.protocol.message.SetNibpCalibrationParameters
import vet.inpulse.miroza.core.protocol.message.SetNibpCalibrationPressure
import vet.inpulse.miroza.core.protocol.message.StartNibp
import vet.inpulse.miroza.core.protocol.message.StartNibpCalibration
import vet.inpulse.miroza.core.protocol.message.StopNibp
import vet.inpulse.miroza.core.util.timeInterval
import vet.inpulse.miroza.core.util.data_generator.NibpSampleGenerator
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.models.NibpProcedureRequest

class NibpMessageProcessor(
    private val nibpGenerators: List<NibpSampleGenerator>,
    private val timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic,
    private val samplingFrequency: Float = 600f
) : MessageProcessor {
    private val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

    /**
     * tryEmit never suspends; once the 2048 buffered messages are full, tryEmit returns false and
     * that message is dropped without notice.
     */
    override val output: MutableSharedFlow<Message> = MutableSharedFlow(extraBufferCapacity = 2048)

    private val lock = Any()
    private var job: Job? = null
    private var currentGeneratorIndex: Int = 0

    private fun Job?.isNullOrInactive() = this == null || !this.isActive

    /**
     * Cycles through the generators in order: with three generators, successive calls return
     * indices 0, 1, 2, 0. An empty list throws on the first call.
     */
    private fun getNextGenerator(): NibpSampleGenerator {
        val gen = nibpGenerators[currentGeneratorIndex++]
        if (currentGeneratorIndex >= nibpGenerators.size) {
            currentGeneratorIndex = 0
        }
        return gen
    }

    private fun ack(message: Message) {
        output.tryEmit(Ack(message.type))
    }

    private fun nack(message: Message) {
        output.tryEmit(Nack(message.type))
    }

    override fun processMessage(
        message: Message,
        scope: CoroutineScope
    ) {
        // Messages that match no branch below are ignored without any reply.
        if (message == GetNibpCalibrationParameters) {
            nack(message)
            return
        }
        (message as? StartNibp)?.let { startNibp ->
            synchronized(lock) {
                logger.d { "StartNibp called" }
                // A StartNibp that arrives while a procedure is still active gets a Nack instead
                // of replacing the running job.
                if (job.isNullOrInactive()) {
                    ack(message)
                    job = startNewNibpProcedure(scope, startNibp.toDeviceData())
                } else {
                    nack(message)
                }
            }
            return
        }
        if (message == StartNibpCalibration) {
            nack(message)
            return
        }
        // Cancels the running procedure and sends no Ack; with no running job, this only clears
        // the field.
        if (message == StopNibp) {
            job?.cancel()
            job = null
            return
        }
        (message as? SetNibpCalibrationParameters)?.let {
            nack(message)
            return
        }
        (message as? SetNibpCalibrationPressure)?.let {
            nack(message)
            return
        }
    }

    /**
     * Returns the launched job, which finishes on its own once the generator yields null or the
     * scope is cancelled.
     */
    private fun startNewNibpProcedure(
        scope: CoroutineScope,
        request: NibpProcedureRequest
    ): Job {
        return scope.launch {
            val generator = getNextGenerator()
            logger.d { "Starting a new nibp procedure with generator $generator ($currentGeneratorIndex)" }

            generator.requestNibpProcedure(request)
            val numSamplesPerPacket = 10
            var sampleId = 0
            var finished = false

            // One packet of numSamplesPerPacket samples per tick, paced by the sampling frequency
            timeInterval(
                (1_000_000.0 / samplingFrequency * numSamplesPerPacket).roundToLong()
                    .toDuration(DurationUnit.MICROSECONDS),
                timeSource = timeSource
            )
                .takeWhile { !finished }
                .collect {
                    val samples = ArrayList<NibpModuleSample>(numSamplesPerPacket)
                    for (i in 0 until numSamplesPerPacket) {
                        val sample = generator.nextSample()
                        // The procedure ends here, but the partial packet collected so far is
                        // still emitted below, even if it is empty.
                        if (sample == null) {
                            finished = true
                            break
                        } else {
                            samples.add(sample)
                        }
                    }
                    ModulePacket(sampleId, samples).let { modulePacket ->
                        sampleId += samples.size
                        output.tryEmit(NibpDataMessage(modulePacket))
                    }
                }
        }
    }
}
