/*
 * Packs the two missing-field flags, one for the name and one for the original species, into a
 * single validation state.
 */
package vet.inpulse.app.registration.viewModels.patients

internal class ValidationStateCombiner {
    /**
     * Arguments are positional: the first is the missing-name flag and the second is the
     * missing-species flag.
     */
    suspend operator fun invoke(name: Boolean, originalSpecies: Boolean): PatientProfileValidationState {
        return PatientProfileValidationState(
            missingName = name,
            missingOriginalSpecies = originalSpecies,
        )
    }
}
