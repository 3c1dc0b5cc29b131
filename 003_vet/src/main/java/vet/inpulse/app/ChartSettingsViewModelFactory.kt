/*
 * Koin definition callback that ignores its scope and parameters and returns a new
 * ChartSettingsViewModel on every call.
 */
package vet.inpulse.app

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import vet.inpulse.app.settings.viewModels.ChartSettingsViewModel

class ChartSettingsViewModelFactory : Function2<Scope, ParametersHolder, Any> {
    override operator fun invoke(scope: Scope, params: ParametersHolder): Any {
        return ChartSettingsViewModel()
    }
}
