/*
 * Serializes an ECG analysis and writes it as UTF-8 text to the report's JSON file in the
 * repository's analysis folder, creating that folder first if it is absent.
 */
package vet.inpulse.core.client.persistence.implementation

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import okio.BufferedSink
import okio.buffer

import vet.inpulse.core.models.model.EcgAnalysis
import vet.inpulse.core.models.utils.serialize

@OptIn(ExperimentalUuidApi::class)
private class SaveAnalysisToFileSystemAction(
    private val analysis: EcgAnalysis,
    private val repository: ClientDataRepositoryImpl,
    private val reportId: Uuid,
) {

    fun save(): BufferedSink {
        val encoded = analysis.serialize()
        if (!repository.fileSystem.exists(repository.ecgAnalysisFolder)) {
            repository.fileSystem.createDirectories(repository.ecgAnalysisFolder)
        }
        val filePath = repository.ecgAnalysisFolder.getAnalysisPath(reportId)
        // okio's sink replaces any existing file for this report id, and use closes the sink even
        // when writing throws.
        return repository.fileSystem.sink(filePath).buffer().use { sink ->
            sink.writeUtf8(encoded)
        }
    }
}
