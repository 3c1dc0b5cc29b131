/*
 * Passes commands downstream until the first Finish, which is dropped and ends collection.
 */
package vet.inpulse.core.client.acquisition.persistence.internal

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.takeWhile

internal fun Flow<AcquisitionPersistenceCommand>.isNotFinish(): Flow<AcquisitionPersistenceCommand> =
    takeWhile { it != AcquisitionPersistenceCommand.Finish }
