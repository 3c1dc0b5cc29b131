/*
 * Loads all drug rows in one query and maps each to Drug; an empty table gives success with an
 * empty list, and any exception gives Result.failure.
 */
package vet.inpulse.core.client.database.staticData

import vet.inpulse.core.client.database.DrugEntity
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.Drug

internal suspend fun StaticDataDBConnectorImpl.loadAllDrugsWithContext(): Result<List<Drug>> =
    try {
      queries.loadAllDrugs().executeAsList().map(DrugEntity::toModel).let {
        Result.success(it)
      }
    } catch (ex: Exception) {
      Result.failure(ex)
    }
