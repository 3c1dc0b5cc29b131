package vet.inpulse.app.registration.viewModels.veterinarians

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.model.Veterinarian

/**
 * Emits whether the entity built from the fields differs from the stored veterinarian
 * (or an empty one when none is stored).
 */
suspend fun VeterinarianProfileViewModel.specialInlinedCombine1_3(
    collector: FlowCollector<in Boolean>,
    values: Array<Any?>
) {
    // With no stored veterinarian, the empty one is the baseline for the comparison.
    val current = (values[0] as Veterinarian?) ?:createEmpty()
    val original = current // Store original for comparison

    val currentEntity = createEntityFromFields()

    val originalHasChanges = hasChangesWithIgnoredFields(original)
    val currentHasChanges = hasChangesWithIgnoredFields(currentEntity)

    // Both entities are compared after applying the ignored fields
    val hasChanges = originalHasChanges!= currentHasChanges

    collector.emit(hasChanges)
}
