/*
 * Loads every species row, converts each to its model and returns the list as a Result.
 */
package vet.inpulse.core.client.database.staticData

import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.Species

internal suspend fun StaticDataDBConnectorImpl.loadAllSpecies(): Result<List<Species>> = try {
    // An empty table gives a successful empty list, not a failure.
    queries.loadAllSpecies().executeAsList()
        .map { row ->
            row.toModel()
        }
        .let(Result.Companion::success)
} catch (ex: Exception) {
    Result.failure(ex)
}
