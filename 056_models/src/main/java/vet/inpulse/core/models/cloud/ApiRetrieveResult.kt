/*
 * Serializable page of type-T results with paging counters and sort.
 */
package vet.inpulse.core.models.cloud

import kotlinx.serialization.Serializable

@Serializable
data class ApiRetrieveResult<T>(
    val serverTime: Long,
    val content: List<T>,
    val sort: ApiSort,
    val pageSize: Int,
    val page: Int,
    val totalPages: Int,
    val totalElements: Long,
) {
    /**
     * Compares page with totalPages, so page 2 of 3 gives true and page 3 of 3 gives false.
     */
    val hasMoreData: Boolean
        get() = page < totalPages
}
