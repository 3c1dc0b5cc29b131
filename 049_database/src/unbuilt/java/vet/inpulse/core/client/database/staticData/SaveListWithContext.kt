/*
 * Saves a StaticData list in one transaction, returning Result.failure with any exception from
 * saveListTransaction.
 */
package vet.inpulse.core.client.database.staticData

internal suspend fun StaticDataDBConnectorImpl.saveListWithContext(
    list: List<StaticData>,
  ): Result<Unit> =
    try {
      queries.transaction {
        saveListTransaction(list)
      }
      Result.success(Unit)
    } catch (ex: Exception) {
      Result.failure(ex)
    }
