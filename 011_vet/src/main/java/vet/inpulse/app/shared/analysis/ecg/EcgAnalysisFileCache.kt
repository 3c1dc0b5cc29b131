/*
 * Keeps ECG analysis JSON, per-page report PDFs and report message drafts in a FileCache, each
 * under a key built from UUIDs. Text values go in through an in-memory okio Buffer and come back
 * out as whole UTF-8 strings. Each report page PDF is stored beside a hash entry, and a load
 * returns the PDF only when the caller's hash matches that stored hash.
 */
package vet.inpulse.app.shared.analysis.ecg

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import okio.Buffer
import okio.BufferedSource
import okio.Source
import okio.buffer
import vet.inpulse.shared.repository.FileCache

@OptIn(ExperimentalUuidApi::class)
class EcgAnalysisFileCache(
    val fileCache: FileCache,
) {

    suspend fun saveEcgAnalysis(id: Uuid, analysisSource: Source) {
        fileCache.writeToCache(
            key = buildEcgAnalysisKey(id),
            content = analysisSource,
        )
    }

    suspend fun loadEcgAnalysisSource(id: Uuid): Source? {
        return fileCache.readFromCache(key = buildEcgAnalysisKey(id))
    }

    suspend fun clearEcgAnalysis(id: Uuid) {
        // Drops the cached analysis so the next load has to fetch it again.
        fileCache.removeFromCache(buildEcgAnalysisKey(id))
    }

    suspend fun loadEcgAnalysisJson(id: Uuid): String? {
        // Reads the whole entry into one String. use closes the buffered source even if reading
        // throws, and a missing entry gives null.
        return loadEcgAnalysisSource(id)
            ?.buffer()
            ?.use(BufferedSource::readUtf8)
    }

    suspend fun saveEcgReportPagePdf(reportId: Uuid, pageId: Uuid, hash: String, source: Source) {
        fileCache.writeToCache(
            key = buildEcgReportPagePdfKey(reportId, pageId),
            content = source,
        )
        // The hash is stored next to the PDF so stale pages can be detected on load.
        Buffer().apply {
            writeUtf8(hash)
            fileCache.writeToCache(
                key = buildEcgReportPagePdfHashKey(reportId, pageId),
                content = this,
            )
            // The buffer is closed only after writeToCache returns, since it is the content being
            // written.
            close()
        }
    }

    suspend fun loadEcgReportPagePdf(reportId: Uuid, pageId: Uuid, hash: String): Source? {
        // A missing hash entry yields null, which never equals the non-null argument. For example,
        // a page saved with "a1" and loaded with "b2" returns null even though its PDF is cached.
        if (hash != loadEcgReportPagePdfHash(reportId, pageId)) return null

        return fileCache.readFromCache(
            key = buildEcgReportPagePdfKey(reportId, pageId)
        )
    }

    /**
     * Gives null when no hash was saved for this report and page pair.
     */
    private suspend fun loadEcgReportPagePdfHash(reportId: Uuid, pageId: Uuid): String? {
        return fileCache.readFromCache(buildEcgReportPagePdfHashKey(reportId, pageId))
            ?.buffer()
            ?.use(BufferedSource::readUtf8)
    }

    suspend fun saveReportMessageDraft(id: Uuid, message: String) {
        // The message becomes UTF-8 bytes in a buffer so it can be passed as a Source.
        Buffer().apply {
            writeUtf8(message)
            fileCache.writeToCache(
                key = buildReportMessageDraftKey(id),
                content = this,
            )
            close()
        }
    }

    suspend fun loadReportMessageDraft(id: Uuid): String? {
        return fileCache.readFromCache(buildReportMessageDraftKey(id))
            ?.buffer()
            ?.use(BufferedSource::readUtf8)
    }

    suspend fun clearReportMessageDraft(id: Uuid) {
        fileCache.removeFromCache(buildReportMessageDraftKey(id))
    }

    companion object {
        @OptIn(ExperimentalUuidApi::class)
        fun buildEcgAnalysisKey(id: Uuid) = "ecg_analysis_$id.json"

        @OptIn(ExperimentalUuidApi::class)
        private fun buildEcgReportPagePdfKey(reportId: Uuid, pageId: Uuid) = "$reportId-$pageId"

        @OptIn(ExperimentalUuidApi::class)
        private fun buildEcgReportPagePdfHashKey(reportId: Uuid, pageId: Uuid) =
            "${buildEcgReportPagePdfKey(reportId, pageId)}-hash"

        @OptIn(ExperimentalUuidApi::class)
        private fun buildReportMessageDraftKey(id: Uuid) =
            "report_message_draft_$id"
    }
}
