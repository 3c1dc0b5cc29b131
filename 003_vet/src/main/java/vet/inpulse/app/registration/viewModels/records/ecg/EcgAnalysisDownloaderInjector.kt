/*
 * Supplies an OrganizationObjectStorageEcgAnalysisDownloader from Koin on each call, trying the
 * component's scope first and the global root scope as fallback.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.OrganizationObjectStorageEcgAnalysisDownloader

class EcgAnalysisDownloaderInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> OrganizationObjectStorageEcgAnalysisDownloader {
    override fun invoke(): OrganizationObjectStorageEcgAnalysisDownloader {
        // Nothing is cached here, so every call repeats the lookup; whether the same instance
        // comes back depends on how the Koin definition was registered.
        return (component as? KoinScopeComponent)?.scope?.get(qualifier, parameters)
            ?: component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
    }
}
