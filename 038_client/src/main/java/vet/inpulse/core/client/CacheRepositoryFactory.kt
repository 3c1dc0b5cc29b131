package vet.inpulse.core.client

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.repository.CacheRepository
import vet.inpulse.shared.repository.FileCache

/**
 * Factory implementation to provide [CacheRepository] instances to Koin.
 */
class CacheRepositoryFactory : Function2<Scope, ParametersHolder, CacheRepository> {
    
    /**
     * Instantiates [CacheRepository] with dependencies from the Koin scope.
     *
     * @param scope The current dependency injection scope.
     * @param params Any parameters passed during resolution (unused).
     * @return A new [CacheRepository] instance.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): CacheRepository {
        // A fresh CacheRepository is built on every invocation; both dependencies must already be
        // registered in the scope or resolution fails.
        val fileCache = scope.get<FileCache>()
        val fileDownloader = scope.get<FileDownloader>()
        // Argument order matters here: file cache first, then downloader.
        return CacheRepository(fileCache, fileDownloader)
    }
}
