package vet.inpulse.core.models.model

/**
 * An entry of the drug picker: one drug with its classifications, or a saved combination of
 * drugs under an optional name.
 */
sealed interface DrugItem {
    data class Single(
        val drug: Drug,
        val classifications: List<Drug.Classification>,
    ) : DrugItem

    /**
     * name is null for an unnamed combination; each drug keeps its own classifications.
     */
    data class Combined(
        val id: Int,
        val drugs: List<Single>,
        val name: String?,
    ) : DrugItem
}
