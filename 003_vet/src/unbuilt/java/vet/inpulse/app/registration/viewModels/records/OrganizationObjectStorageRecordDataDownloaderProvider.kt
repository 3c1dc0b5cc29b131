/*
 * Supplies the downloader on demand as a no-argument function: every call runs a new Koin lookup
 * with the stored qualifier and parameters, and any lookup failure from Koin reaches the caller
 * uncaught.
 */
package vet.inpulse.app.registration.viewModels.records

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.analysis.downloader.recordData.objectStorage.OrganizationObjectStorageRecordDataDownloader

/**
 * Resolves the downloader from the component's own scope, or from the root scope when it has none.
 */
internal class OrganizationObjectStorageRecordDataDownloaderProvider(private val component: KoinComponent, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?):
	Function0<OrganizationObjectStorageRecordDataDownloader>
{
	override operator fun invoke(): OrganizationObjectStorageRecordDataDownloader {
		return if (component is KoinScopeComponent) {
			component.scope.get(qualifier = qualifier, parameters = parameters)
		}
		else {
			// A component without its own scope is resolved from the root scope only, so
			// definitions that exist only in a child scope cannot be found here.
			component.getKoin().scopeRegistry.rootScope.get(qualifier = qualifier, parameters = parameters)
		}
	}
}
