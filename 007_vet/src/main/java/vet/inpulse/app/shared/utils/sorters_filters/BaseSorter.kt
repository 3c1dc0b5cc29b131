/*
 * Sort keys, Name or Date, each paired with a SorterOrder direction.
 */
package vet.inpulse.app.shared.utils.sorters_filters

sealed interface BaseSorter  {
    val order: SorterOrder

    data class Name (override val order: SorterOrder) : BaseSorter

    data class Date (override val order: SorterOrder) : BaseSorter

}
