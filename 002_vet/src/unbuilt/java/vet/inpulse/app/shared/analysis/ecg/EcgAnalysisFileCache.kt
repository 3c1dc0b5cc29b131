/*
 * Stores ECG analysis JSON and per-page report PDFs in a `FileCache` under string keys built from
 * UUIDs. Each PDF page is written with a second entry holding its hash. Loading a page reads that
 * hash first, so a page saved under a different hash comes back as null. Analysis entries are read
 * either as a raw `Source` or as UTF-8 text.
 */
package vet.inpulse.app.shared.analysis.ecg

import kotlin.uuid.Uuid
import okio.Buffer
import okio.Source
import okio.buffer
import vet.inpulse.shared.repository.FileCache

class EcgAnalysisFileCache(
    val fileCache: FileCache
) {
    suspend fun saveEcgAnalysis(id: Uuid, analysisSource: Source) {
        fileCache.writeToCache(buildEcgAnalysisKey(id), analysisSource)
    }

    suspend fun loadEcgAnalysisSource(id: Uuid): Source? {
        return fileCache.readFromCache(buildEcgAnalysisKey(id))
    }

    suspend fun loadEcgAnalysisJson(id: Uuid): String? {
        // The buffered source is read to the end and closed by `use`; a missing entry gives null
        // without reading.
        return loadEcgAnalysisSource(id)?.buffer()?.use { source ->
            source.readUtf8()
        }
    }

    suspend fun saveEcgReportPagePdf(
        reportId: Uuid,
        pageId: Uuid,
        hash: String,
        source: Source
    ) {
        val cacheKey = buildEcgReportPagePdfKey(reportId, pageId)
        fileCache.writeToCache(cacheKey, source)
        // The hash gets its own cache entry so it can be checked without opening the PDF entry.
        val hashSource = Buffer().writeUtf8(hash)
        fileCache.writeToCache(buildEcgReportPagePdfHashKey(reportId, pageId), hashSource)
        hashSource.close()
    }

    // Returns the cached page only when the stored hash matches the requested one.
    suspend fun loadEcgReportPagePdf(
        reportId: Uuid,
        pageId: Uuid,
        hash: String
    ): Source? {
        val cachedHash = loadEcgReportPagePdfHash(reportId, pageId)
        // A missing hash entry gives null, which never equals the non-null `hash` argument, so a
        // page never cached also returns null.
        if (cachedHash != hash) {
            return null
        }
        val cacheKey = buildEcgReportPagePdfKey(reportId, pageId)
        val source = fileCache.readFromCache(cacheKey)
        return source
    }

    private suspend fun loadEcgReportPagePdfHash(reportId: Uuid, pageId: Uuid): String? {
        return fileCache.readFromCache(buildEcgReportPagePdfHashKey(reportId, pageId))?.buffer()
            ?.use { source ->
                source.readUtf8()
            }
    }

    companion object {
        fun buildEcgAnalysisKey(id: Uuid) = "ecg_analysis_$id.json"

        private fun buildEcgReportPagePdfKey(reportId: Uuid, pageId: Uuid) = "$reportId-$pageId"
        /**
         * The hash key is the page key with "-hash" appended, so each page has exactly one hash
         * entry.
         */
        private fun buildEcgReportPagePdfHashKey(reportId: Uuid, pageId: Uuid) =
            "${buildEcgReportPagePdfKey(reportId, pageId)}-hash"
    }

}
