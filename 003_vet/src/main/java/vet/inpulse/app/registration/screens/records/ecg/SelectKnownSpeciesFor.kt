package vet.inpulse.app.registration.screens.records.ecg

import kotlin.uuid.Uuid

/**
 * Tells the species selection sheet which flow opened it, so the
 * chosen species can be routed back to the matching caller.
 */
sealed interface SelectKnownSpeciesFor {

    /**
     * Species selected for an acquisition.
     */
    data object Acquisition : SelectKnownSpeciesFor

    /**
     * Species selected for the analysis of the report with [reportId].
     */
    data class Analysis(val reportId: Uuid) : SelectKnownSpeciesFor
}
