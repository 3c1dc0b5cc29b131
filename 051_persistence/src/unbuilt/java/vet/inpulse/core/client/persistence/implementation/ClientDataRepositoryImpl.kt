/*
 * Builds a patient together with its related owner, species and breed records, and turns stored
 * NIBP readings into calculator output. loadFullPatient starts every related load before awaiting
 * any. processNibpMeasurement derives oscillometry data once, then either enriches a valid stored
 * result or recalculates one from that data.
 */
package vet.inpulse.core.client.persistence.implementation

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import vet.inpulse.core.client.database.application.converters.withData
import vet.inpulse.core.models.model.FullPatient
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.model.Patient
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.core.models.record_data.withNormalizedEnvelope
import vet.inpulse.core.models.utils.isValid
import vet.inpulse.signalstore.data.NibpData

class ClientDataRepositoryImpl {
    /**
     * A null id skips its load and leaves that field null. A thrown getOrThrow fails the whole
     * scope, which cancels the loads still running.
     */
    private suspend fun loadFullPatient(patient: Patient): FullPatient = coroutineScope {
        // Related records are loaded concurrently; a failed load is rethrown.
        val speciesDeferred = patient.speciesId?.let { speciesId ->
            async { loadSpecies(speciesId).getOrThrow() }
        }
        val breedDeferred = patient.breedId?.let { breedId ->
            async { loadBreed(breedId).getOrThrow() }
        }
        val ownerDeferred = patient.ownerId?.let { ownerId ->
            async { loadOwner(ownerId).getOrThrow() }
        }

        val owner = ownerDeferred?.await()
        val species = speciesDeferred?.await()
        val breed = breedDeferred?.await()

        FullPatient(
            patient = patient,
            owner = owner,
            species = species,
            breed = breed
        )
    }

    private fun processNibpMeasurement(
        nibpCalculator: NibpCalculator,
        rawData: NibpData,
        result: NibpResultElement,
        timestamp: Long,
    ): NibpCalculatorOutput.Success? {
        // This runs before the validity check because both branches use its output.
        val oscillometryData = nibpCalculator.calculateOscillometryData(
            rawData = rawData.rawData.asList(),
            idf = rawData.startDeflationIndex
        )
        // A valid stored result keeps its own values and only gains the data, a normalized
        // envelope, pulse rate and scores.
        return if (result.isValid) {
            result
                .withData(data = oscillometryData)
                .withNormalizedEnvelope()
                .withPulsePerMinute(nibpCalculator = nibpCalculator, data = oscillometryData)
                .withScores(nibpCalculator = nibpCalculator, data = oscillometryData)
        } else {
            // An invalid result is recomputed from the oscillometry data. Any output other than
            // Success yields null. Otherwise the cuff size and request are copied over from the
            // stored result.
            val fitFailureOutput = nibpCalculator.calculateResult(
                data = oscillometryData,
                deviceCalculatedAt = timestamp
            )

            (fitFailureOutput as? NibpCalculatorOutput.Success)?.copy(
                cuffSize = result.cuffSize,
                request = result.request
            )
        }
    }
}
