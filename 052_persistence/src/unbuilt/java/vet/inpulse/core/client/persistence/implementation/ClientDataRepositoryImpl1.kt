/*
 * Loads drugs, classifications and combined drugs concurrently and returns one Result list of
 * single and combined drug items.
 */
package vet.inpulse.core.client.persistence.implementation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import vet.inpulse.core.models.model.DrugItem

internal suspend fun ClientDataRepositoryImpl.listAllDrugItemsBody(
    scope: CoroutineScope
): Result<List<DrugItem>> =
    try {
        // All three loads start before any await, so they run together in the given scope.
        val allDrugsAsync = scope.async { loadAllDrugs() }
        val allClassificationsAsync = scope.async { loadAllClassifications() }
        val allCombinedDrugsAsync = scope.async { loadAllCombinedDrugs() }
        val allDrugs = allDrugsAsync.await()
        val allClassifications = allClassificationsAsync.await()
        val allCombinedDrugs = allCombinedDrugsAsync.await()
        val singleDrugItems = allDrugs.map { it.toSingleItem(allClassifications) }
        val combinedDrugItems = allCombinedDrugs.map {
            DrugItem.Combined(
                it.id,
                allDrugs.filter { drug -> drug.id in it.drugIds }.map { it.toSingleItem(allClassifications) },
                it.name
            )
        }
        Result.success(singleDrugItems + combinedDrugItems)
    } catch (e: Exception) {
        // Any exception from loading or mapping is returned as a failure instead of thrown.
        Result.failure(e)
    }
