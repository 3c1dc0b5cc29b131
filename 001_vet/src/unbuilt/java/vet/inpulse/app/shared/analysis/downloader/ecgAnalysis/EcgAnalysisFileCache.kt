/*
 * Stores ECG analysis JSON through the shared FileCache and keeps report page PDFs in two
 * in-memory maps keyed by report and page ids. Analysis data is written as a stream and read back
 * as a stream or as a UTF-8 string. Each saved page PDF is held as bytes together with a hash, and
 * a load returns it only when the hash matches.
 */
package vet.inpulse.app.shared.analysis.downloader.ecgAnalysis

import kotlin.uuid.Uuid
import okio.Buffer
import okio.Source
import okio.buffer
import vet.inpulse.shared.repository.FileCache

class EcgAnalysisFileCache(
    val fileCache: FileCache,
) {

    suspend fun saveEcgAnalysis(
        id: Uuid,
        analysisSource: Source
    ) {
        fileCache.writeToCache(
            key = generateEcgAnalysisKey(id), source = analysisSource,
        )
    }

    suspend fun loadEcgAnalysisSource(
        id: Uuid
    ): Source? {
        return fileCache.readFromCache(
            key = generateEcgAnalysisKey(id),
        )
    }

    suspend fun loadEcgAnalysisJson(
        id: Uuid
    ): String? {
        val source = loadEcgAnalysisSource(id)
        // The buffered source is closed after it is read in full, and a missing cache entry yields
        // null.
        return source?.buffer()?.use { it.readUtf8() }
    }

    val inMemoryContentCache = mutableMapOf<String, ByteArray>()
    val inMemoryHashCache = mutableMapOf<String, String>()
    suspend fun saveEcgReportPagePdf(
        reportId: Uuid,
        pageId: Uuid,
        hash: String,
        source: Source
    ) {
        // The source is drained into bytes and closed here, so the caller cannot read it again.
        inMemoryContentCache[generateEcgReportPagePdfKey(reportId, pageId)] =
            source.buffer().use { it.readByteArray() }
        inMemoryHashCache[generateEcgReportPagePdfHashKey(reportId, pageId)] = hash
    }

    suspend fun loadEcgReportPagePdf(
        reportId: Uuid,
        pageId: Uuid,
        hash: String
    ): Source? {
        // Cached content is only served when the stored hash matches the requested one
        val hashCache = inMemoryHashCache[generateEcgReportPagePdfHashKey(reportId, pageId)]
        // A page that was never saved has a null stored hash, which cannot equal the non-null
        // requested hash, so the method returns null.
        if (hashCache == hash) {
            return inMemoryContentCache[generateEcgReportPagePdfKey(reportId, pageId)]?.let {
                // Each call gets a new Buffer, so reading from it leaves the bytes stored in the
                // map in place.
                Buffer().write(it)
            }
        }
        return null
    }

    private suspend fun loadEcgReportPagePdfHash(
        reportId: Uuid,
        pageId: Uuid
    ): String? {
        val source = fileCache.readFromCache(
            key = generateEcgReportPagePdfHashKey(reportId, pageId),
        )
        return source?.buffer()?.use { it.readUtf8() }
    }


    companion object {
        fun generateEcgAnalysisKey(id: Uuid) =
            "ecg_analysis_${id}.json"

        private fun generateEcgReportPagePdfKey(id: Uuid, pageId: Uuid) =
            "${id}-${pageId}"

        private fun generateEcgReportPagePdfHashKey(id: Uuid, pageId: Uuid) =
            "${generateEcgReportPagePdfKey(id, pageId)}-hash"
    }
}
