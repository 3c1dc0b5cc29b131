package vet.inpulse.core.acquisition.modules

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.core.models.record_data.NibpCuffSize
import vet.inpulse.shared.models.NibpProcedureRequest

interface NibpAcquisitionControllerModule : AcquisitionControllerModule, UtilityFrequencyChangeable
{
    val nibpOnlineOscilometryStream: Flow<NibpOnlineOscilometrySample>
    val onProcedureCancelled: Flow<Unit>
    val nibpOnlineStateStream: StateFlow<NibpState>
    val nibpResultStream: Flow<NibpCalculatorOutput>
    suspend fun requestNibpProcedure(): Result<Boolean>
    suspend fun requestNibpProcedureForDeltaPP(pressure: Int): Result<Unit>
    // Horses get their own parameter set; every other species, including any added later, shares
    // one default set. The final cuff pressure and minimum current keep create's defaults (a
    // minimum current of 0 is outside the range the device accepts, so the request was refused).
    fun getNibpProcedureRequestParameters(species: KnownSpecies): NibpProcedureRequest {
        return if (species == KnownSpecies.HORSE) {
            NibpProcedureRequest.create(250, 6, noCuffTime = 12, controlP = 0f, controlI = 0.15f, controlD = 0f)
        } else {
            NibpProcedureRequest.create(250, 8, noCuffTime = 4, controlP = 0f, controlI = 0.25f, controlD = 0.13f)
        }
    }

    suspend fun requestNibpProcedure(nibpProcedureRequest: NibpProcedureRequest): Result<Boolean>
    suspend fun cancelNibpProcedure()

    // A fixed frequency, unlike the species and cuff size, which can change during a session.
    val sampleFrequency: Int

    val lostSamples: StateFlow<Int>
    val species: StateFlow<KnownSpecies?>
    fun changeSpecies(newSpecies: KnownSpecies)
    val cuffSize: StateFlow<NibpCuffSize?>
    // Passing null clears the chosen cuff size.
    fun changeCuffSize(newCuffSize: NibpCuffSize?)
}
