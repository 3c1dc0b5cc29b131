/*
 * Builds a CacheRepository for Koin by resolving a FileCache and a FileDownloader from the
 * requesting scope; the parameters are ignored.
 */
package vet.inpulse.core.client

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.repository.CacheRepository
import vet.inpulse.shared.repository.FileCache

class CacheRepositoryFactory : (Scope, ParametersHolder) -> CacheRepository {
    override fun invoke(scope: Scope, parameters: ParametersHolder) = CacheRepository(scope.get<FileCache>(), scope.get<FileDownloader>())
}
