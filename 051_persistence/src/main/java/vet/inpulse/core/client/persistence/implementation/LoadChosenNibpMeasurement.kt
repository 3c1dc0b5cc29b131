/*
 * Loads the NIBP measurement that a record names as its presented result. Any load failure is
 * logged and turned into null, so callers only ever get a successful output or nothing.
 */
package vet.inpulse.core.client.persistence.implementation

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.core.models.model.NibpRecord
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

internal suspend fun ClientDataRepositoryImpl.loadChosenNibpMeasurement(
    record: NibpRecord,
    recordId: Uuid,
    nibpCalculator: NibpCalculator,
): NibpCalculatorOutput.Success? {
    // A record with no presented result returns null before any storage lookup.
    val timestamp = record.presentedResult ?: return null
    return loadNibpMeasurementOrNull(recordId, timestamp, nibpCalculator)
        .onFailure {
            logger.e(it) { "Failed to load NibpMeasurement $timestamp from record $recordId" }
        }
        .getOrNull()
}
