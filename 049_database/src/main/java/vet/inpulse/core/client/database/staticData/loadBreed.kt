/*
 * Loads one breed by id as a Result, holding null when no row matches.
 */
package vet.inpulse.core.client.database.staticData

import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.Breed

internal suspend fun StaticDataDBConnectorImpl.loadBreed(breedId: Int): Result<Breed?> = try {
    // More than one matching row makes executeAsOneOrNull throw, which becomes a failure.
    queries.loadBreed(breedId).executeAsOneOrNull()
        ?.toModel()
        .let(Result.Companion::success)
} catch (ex: Exception) {
    Result.failure(ex)
}
