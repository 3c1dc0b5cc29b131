/*
 * Saves and reads ECG analysis JSON in a shared file cache, under a key built from the analysis
 * id.
 */
package vet.inpulse.app.shared.analysis.downloader.ecgAnalysis

import kotlin.uuid.Uuid
import okio.Source
import okio.buffer
import vet.inpulse.shared.repository.FileCache

class EcgAnalysisFileCache(
    val fileCache: FileCache,
) {
    companion object {
        /**
         * Gives each id its own key, so saving and loading with the same id reach the same entry.
         */
        fun generateEcgAnalysisKey(id: Uuid) = "ecg_analysis_$id.json"
    }

    suspend fun saveEcgAnalysis(id: Uuid, analysisSource: Source) {
        fileCache.writeToCache(generateEcgAnalysisKey(id), analysisSource)
    }

    /**
     * Yields null when the cache has nothing for this id; otherwise reads the whole source as
     * UTF-8 text.
     */
    suspend fun loadEcgAnalysisJson(id: Uuid): String? =
        fileCache.readFromCache(generateEcgAnalysisKey(id))?.buffer()?.readUtf8()

}
