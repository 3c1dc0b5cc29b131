/*
 * Maps named recorded exams to bundled resource paths and builds sample generators from them,
 * alongside constant-output generators that need no resources. Each presentation function looks up
 * an exam in samples and loads the matching resource into a buffer through getResourceAsBuffer. It
 * then hands the buffer to a factory such as ecg or capno. Those factories wrap the buffer in a
 * CyclingSampleGenerator with a lambda that decodes one source into a list of samples, except
 * nibp, which builds a NibpSampleGeneratorImpl per buffer. The empty and simulated generators keep
 * no state, so their reset does nothing.
 */
package vet.inpulse.miroza.core.util.data_generator

import okio.BufferedSource
import vet.inpulse.miroza.core.device.data.PpgState
import vet.inpulse.miroza.core.protocol.InPulseProtocolV2
import vet.inpulse.miroza.core.protocol.capno.CO2Waveform
import vet.inpulse.miroza.core.protocol.capno.RespironicsPacket
import vet.inpulse.miroza.core.protocol.capno.RespironicsProtocol
import vet.inpulse.miroza.core.protocol.message.EcgModuleSample
import vet.inpulse.miroza.core.protocol.message.PpgModuleSample
import vet.inpulse.miroza.core.protocol.message.TempModuleSample
import vet.inpulse.miroza.core.util.data_generator.nibp.NibpSampleGeneratorImpl

object SampleGenerators {
    /**
     * Resource paths for one exam: one file each for ECG, PPG, temperature and capnography, plus
     * one file per NIBP measurement in nibps, kept in list order.
     */
    data class SampleExamResources(val ecg: String, val ppg: String, val temp: String, val capno: String, val nibps: List<String>)

    /**
     * The list of available sample references
     */
    @OptIn(ExperimentalStdlibApi::class)
    val sampleReferences = buildList {
        /**
         * Callers choosing from this list see only this key, while the presentation functions look
         * their argument up in samples, which holds more exams than are listed here.
         */
        add("gpaim-01")
    }

    /**
     * Keyed by the sample name passed to the presentation functions; a name absent here makes
     * their !! throw a NullPointerException before any resource is read.
     */
    val samples = mapOf(
        "gpaim-01" to SampleExamResources(
            ecg = "files/exams/full/gpaim-01/EcgData",
            ppg = "files/exams/full/gpaim-01/PpgData",
            temp = "files/exams/full/gpaim-01/TempData",
            capno = "files/exams/full/gpaim-01/CapnoData",
            nibps = listOf(
                "files/exams/full/gpaim-01/nibp/NibpData-1670078717776",
                "files/exams/full/gpaim-01/nibp/NibpData-1670078834312",
                "files/exams/full/gpaim-01/nibp/NibpData-1670078908066",
                "files/exams/full/gpaim-01/nibp/NibpData-1670078980943",
                "files/exams/full/gpaim-01/nibp/NibpData-1670079068783",
                "files/exams/full/gpaim-01/nibp/NibpData-1670079339188",
                "files/exams/full/gpaim-01/nibp/NibpData-1670079407277",
                "files/exams/full/gpaim-01/nibp/NibpData-1670079479629")
        ),
        "subject-b-01" to SampleExamResources(
            ecg = "files/exams/full/subject-b-01/EcgData",
            ppg = "files/exams/full/subject-b-01/PpgData",
            temp = "files/exams/full/subject-b-01/TempData",
            capno = "files/exams/full/subject-b-01/CapnoData",
            nibps = listOf(
                "files/exams/full/subject-b-01/nibp/NibpData-1699990688896",
                "files/exams/full/subject-b-01/nibp/NibpData-1699990992612",
                "files/exams/full/subject-b-01/nibp/NibpData-1699991096821")
        ),
        "subject-c-01" to SampleExamResources(
            ecg = "files/exams/full/subject-c-01/EcgData",
            ppg = "files/exams/full/subject-c-01/PpgData",
            temp = "files/exams/full/subject-c-01/TempData",
            capno = "files/exams/full/subject-c-01/CapnoData",
            nibps = listOf(
                "files/exams/full/subject-c-01/nibp/NibpData-1699992647919",
                "files/exams/full/subject-c-01/nibp/NibpData-1699992790390")
        )
    )

    /**
     * The whole resource is loaded when this is called, blocking the caller until the read
     * finishes, and only then wrapped in the PPG decoder.
     */
    fun presentationPpg(sample: String = "gpaim-01") : SampleGenerator<PpgModuleSample> {
        val resource = samples[sample]!!.ppg
        return ppg(resource.getResourceAsBuffer())
    }

    fun presentationEcg(sample: String = "gpaim-01") : SampleGenerator<EcgModuleSample> {
        val resource = samples[sample]!!.ecg
        return ecg(resource.getResourceAsBuffer())
    }

    fun presentationTemp(sample: String = "gpaim-01") : SampleGenerator<TempModuleSample> {
        val resource = samples[sample]!!.temp
        return temperature(resource.getResourceAsBuffer())
    }

    fun presentationCapno(sample: String = "gpaim-01") : SampleGenerator<RespironicsPacket> {
        val resource = samples[sample]!!.capno
        return capno(resource.getResourceAsBuffer())
    }

    /**
     * Builds one NIBP generator per listed file, in list order, so gpaim-01 yields eight
     * generators and subject-c-01 yields two; every file is loaded up front.
     */
    fun presentationNibp(sample: String = "gpaim-01") : List<NibpSampleGenerator> {
        val resource = samples[sample]!!.nibps
        return resource.map { nibp(it.getResourceAsBuffer()) }
    }

    /**
     * Loads three files that share basePath and differ only in the suffixes _D1, _D2 and _V1, and
     * passes them to the generator in that order.
     */
    fun ecgFromIncardio(): IncardioWaveformSampleGenerator {
        val basePath = "files/exams/partial/ecg/incardio/86e9fbac-d6a7-4a5f-b753-bf43b6f6498b/5aab3830-402d-40f4-bf2f-d9474d9b164b"

        val sources = listOf(
            "${basePath}_D1".getResourceAsBuffer(),
            "${basePath}_D2".getResourceAsBuffer(),
            "${basePath}_V1".getResourceAsBuffer(),
        )

        return IncardioWaveformSampleGenerator(sources)
    }

    /**
     * The lambda is the decode step: it reads one ECG block from a source and returns that block's
     * sample list for CyclingSampleGenerator to hand out.
     */
    fun ecg(rawSource: BufferedSource) : CyclingSampleGenerator<EcgModuleSample> =
        CyclingSampleGenerator(rawSource) { source -> InPulseProtocolV2.deserializeEcgData(source).samples }

    fun ppg(rawSource: BufferedSource) : CyclingSampleGenerator<PpgModuleSample> =
        CyclingSampleGenerator(rawSource) { source -> InPulseProtocolV2.deserializePpgData(source).samples }

    fun temperature(rawSource: BufferedSource) : CyclingSampleGenerator<TempModuleSample> =
        CyclingSampleGenerator(rawSource) { source -> InPulseProtocolV2.deserializeTempData(source).samples }

    /**
     * listOfNotNull turns a message that decodes to null into an empty list and a decoded packet
     * into a one-element list, the same list shape the other decoders return.
     */
    fun capno(rawSource: BufferedSource) : SampleGenerator<RespironicsPacket> {
        return CyclingSampleGenerator<RespironicsPacket>(rawSource) { source ->
            listOfNotNull(RespironicsProtocol.deserializeMessage(source))
        }
    }

    fun nibp(rawSource: BufferedSource) : NibpSampleGenerator = NibpSampleGeneratorImpl(rawSource)

    /**
     * Each call returns a fresh sample of zeros: three zero bytes and numChannels zero values,
     * which is three channels by default.
     */
    fun emptyEcg(numChannels: Int = 3) : SampleGenerator<EcgModuleSample> {
        return object : SampleGenerator<EcgModuleSample> {
            override fun nextSample(): EcgModuleSample {
                return EcgModuleSample(ByteArray(3), IntArray(numChannels))
            }
            override fun reset() { }
        }
    }

    fun emptyPpg() : SampleGenerator<PpgModuleSample> {
        return object : SampleGenerator<PpgModuleSample> {
            override fun nextSample(): PpgModuleSample {
                return PpgModuleSample(0, 0, 0, 0, PpgState.create())
            }

            override fun reset() { }
        }
    }

    fun emptyTemperature() : SampleGenerator<TempModuleSample> {
        return object : SampleGenerator<TempModuleSample> {
            override fun nextSample(): TempModuleSample {
                return TempModuleSample(0, 0)
            }

            override fun reset() { }
        }
    }

    /**
     * Two steady probes, about 38.5 °C and 37.9 °C through the monitor's thermistor conversion (10 kΩ
     * reference, 1.0 V range). Like [SimulatedEcgGenerator], it takes the place of the recorded exams.
     */
    fun simulatedTemperature() : SampleGenerator<TempModuleSample> {
        return object : SampleGenerator<TempModuleSample> {
            override fun nextSample(): TempModuleSample {
                // The same raw pair is returned on every call, so there is nothing for reset to
                // rewind.
                return TempModuleSample(4178, 4281)
            }

            override fun reset() { }
        }
    }

    /**
     * Yields CO2Waveform points rather than the RespironicsPacket values that capno produces, each
     * with zero values and a null last field.
     */
    fun emptyCapno() : SampleGenerator<CO2Waveform> {
        return object : SampleGenerator<CO2Waveform> {
            override fun nextSample() : CO2Waveform {
                return CO2Waveform(0, 0.0f, null)
            }

            override fun reset() { }
        }
    }
}
