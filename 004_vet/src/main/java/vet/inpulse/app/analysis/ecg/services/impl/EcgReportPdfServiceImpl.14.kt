package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okio.Buffer
import okio.HashingSink
import okio.Sink
import okio.blackholeSink
import okio.buffer
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull
import vet.inpulse.core.models.model.EcgReportChartPage

public class EcgReportPdfServiceImpl : EcgReportPdfService {
    /**
     * Properties left at their defaults are still written, so they also change the hash.
     */
    private val json: Json = Json { encodeDefaults = true }

    // MD5 hex digest of the model's JSON encoding.
    private inline fun <reified T> generateHash(model: T): String =
        json.encodeToString(model).let { string: String ->
            HashingSink.md5(blackholeSink())
                .use { sink: HashingSink ->
                    sink
                        .buffer()
                        .use {
                            it.writeUtf8(string)
                        }

                    // Read only after the inner use block: closing the buffered wrapper flushes
                    // its bytes into the hashing sink, and an earlier read would miss them.
                    sink.hash.hex()
                }
        }

    private fun EcgReportChartPage.Waveform.MiniHolter.V1.id(index: Int): Uuid =
        id

    private fun pageNumber(pageNumber: Int, index: Int): Int =
        pageNumber

    private fun EcgReportChartPage.Waveform.Parallel.V1.id(i: Int): Uuid = id

    /**
     * Each call adds a fresh buffer, so pageBuffers keeps pages in call order.
     */
    private fun newPageSink(
        pageBuffers: MutableList<Buffer>,
        index: Int,
    ): Sink = Buffer()
        .also { imageBuffer: Buffer ->
            pageBuffers += imageBuffer
        }

    private fun StringBuilder.appendFrequency(
        frequency: Float,
        precision: Int,
    ) {
        val frequencyStr: String = frequency.formatAsStringOrDashIfNull(precision)
        append(" $frequencyStr Hz")
    }
}
