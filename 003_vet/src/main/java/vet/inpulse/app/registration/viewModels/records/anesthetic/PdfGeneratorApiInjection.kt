/*
 * Resolves the PdfGeneratorApi from Koin whenever it is invoked, so the API is looked up at call
 * time and not at construction.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.client.apis.PdfGeneratorApi

internal class PdfGeneratorApiInjection(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> PdfGeneratorApi {
    override fun invoke(): PdfGeneratorApi = koinComponent.let {
        // A scope component uses its own scope. Otherwise the lookup goes to the root scope, with
        // the qualifier and parameters unchanged.
        if (it is KoinScopeComponent) {
            it.scope.get<PdfGeneratorApi>(qualifier, parameters)
        } else {
            it.getKoin().scopeRegistry.rootScope.get<PdfGeneratorApi>(qualifier, parameters)
        }
    }
}
