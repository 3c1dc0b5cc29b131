package vet.inpulse.core.client.persistence

import org.koin.core.scope.Scope

import vet.inpulse.core.models.model.DbVersionType
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.staticData.StaticDataInitializationResult
import vet.inpulse.core.staticData.StaticDataInitializer

/**
 * Seeds static data with a **StaticDataInitializer** instance. This function retrieves a
 * **StaticDataDBConnector** instance from the provided Koin scope and uses it to run static data seeding,
 * returning the results of the operation.
 *
 * @param scope The Koin scope containing necessary dependencies for the initialization.
 * @return A map containing the results of the static data initialization.
 */
internal suspend fun initializeStaticData(scope: Scope): Map<DbVersionType, StaticDataInitializationResult> {
    // The connector comes from the given scope, so that scope must already be able to provide a
    // StaticDataDBConnector or this call fails.
    val initializer = StaticDataInitializer(
        scope.get<StaticDataDBConnector>()
    )

    // The result is keyed by DbVersionType, one entry per version the initializer reports.
    return initializer.initializeStaticData()
}
