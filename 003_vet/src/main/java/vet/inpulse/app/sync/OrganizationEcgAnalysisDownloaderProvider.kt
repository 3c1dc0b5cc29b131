/*
 * Looks up an OrganizationObjectStorageEcgAnalysisDownloader in Koin on every call. It uses the
 * component's own scope when it has one and the root scope otherwise, passing the qualifier and
 * parameters through unchanged.
 */
package vet.inpulse.app.sync

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.OrganizationObjectStorageEcgAnalysisDownloader

class OrganizationEcgAnalysisDownloaderProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> OrganizationObjectStorageEcgAnalysisDownloader {
    /**
     * Nothing is cached here, so whether repeated calls return the same instance depends on how
     * the downloader is defined in Koin.
     */
    override fun invoke(): OrganizationObjectStorageEcgAnalysisDownloader = if (koinComponent is KoinScopeComponent)
        koinComponent.scope.get(qualifier, parameters)
    else
        koinComponent.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
}
