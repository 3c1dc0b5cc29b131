package scratch
import java.nio.file.Files
import kotlin.test.Test
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.test.runTest
import okio.Buffer
import okio.Path.Companion.toOkioPath
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.models.model.EcgReportPageLeadData
import vet.inpulse.core.pdfBuilder.shared.utils.toParallelWaveformChart
import vet.inpulse.core.pdfBuilder.typst.EmbeddedTypstPdfCompiler
import vet.inpulse.core.pdfBuilder.typst.builders.ecg.TypstEcgReportPdfBuilder
import vet.inpulse.shared.repository.CacheRepository
class ScratchTest {
    @Test fun landscape() = runTest(timeout = 120.seconds) {
        val root = Files.createTempDirectory("s").toOkioPath()
        val c = EmbeddedTypstPdfCompiler(root / "fonts")
        val b = TypstEcgReportPdfBuilder(root, c, CacheRepository(object : vet.inpulse.shared.repository.FileCache {
            override suspend fun readFromCache(key: String?): okio.Source? = null
            override suspend fun writeToCache(key: String, content: okio.Source) = Unit
            override suspend fun removeFromCache(key: String) = Unit
        }, object : vet.inpulse.shared.cloud.FileDownloader {
            override fun downloadWithProgress(url: String, output: okio.Sink) = kotlinx.coroutines.flow.flow<vet.inpulse.shared.cloud.DownloadProgress> { throw java.io.IOException() }
            override suspend fun getRemoteHeaders(url: String): Result<Map<String, List<String>>> = Result.failure(java.io.IOException())
        }))
        val page = EcgReportChartPage.Waveform.Parallel.V1(waveformIndex = 0, initialRelativeIndex = 0, gain = 10, speed = 25f, landscape = true, samplingFrequency = 500f, leadData =
            listOf("I","II","III","aVR","aVL","aVF").map { n -> EcgReportPageLeadData(n, List(5100) { kotlin.math.sin(it / 30f) }) })
            .toParallelWaveformChart("Parallel landscape", "foot", listOf(2000), 0xFFFF8888.toInt(), 0xFFFFDDDD.toInt(), 0xFF000000.toInt(), 0xFF0000FF.toInt())
        val out = Buffer()
        println(b.generateWaveformChartPagePdf(page, out))
        java.io.File("/tmp/pdfout/landscape.pdf").writeBytes(out.readByteArray())
    }
}
