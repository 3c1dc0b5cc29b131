package vet.inpulse.core.client.persistence

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

import vet.inpulse.core.client.database.DatabaseInpulse
import vet.inpulse.core.client.database.staticData.StaticDataDBConnectorImpl
import vet.inpulse.core.models.repository.StaticDataDBConnector

/**
 * Provides a [StaticDataDBConnectorImpl] built on the [DatabaseInpulse] from the given scope.
 */
fun createStaticDataDBConnector(scope: Scope, parametersHolder: ParametersHolder): StaticDataDBConnector =
    StaticDataDBConnectorImpl(
        scope.get<DatabaseInpulse>(),
    )
