/*
 * Closed set of filter kinds, each carrying one text pattern and differing only by type.
 */
package vet.inpulse.app.shared.utils.sorters_filters

sealed class BaseFilter(open val pattern: String){
    data class All(override val pattern: String) : BaseFilter(pattern)

    data class Name(override val pattern: String) : BaseFilter(pattern)

    data class RefCode(override val pattern: String) : BaseFilter(pattern)
}
