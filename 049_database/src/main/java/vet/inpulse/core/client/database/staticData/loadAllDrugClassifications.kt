/*
 * Loads every drug classification row and converts each to its model, returning the list wrapped
 * in a Result.
 */
package vet.inpulse.core.client.database.staticData

import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.Drug

internal suspend fun StaticDataDBConnectorImpl.loadDrugClassifications(): Result<List<Drug.Classification>> =
    try {
        queries.loadAllDrugClassifications().executeAsList()
            .map { classification ->
                classification.toModel()
            }
            .let(Result.Companion::success)
    } catch (ex: Exception) {
        // Any exception from the query or from a conversion becomes a failure here instead of
        // propagating.
        Result.failure(ex)
    }
