/*
 * Builds a new AudioSettingsViewModel on each call through the Koin definition shape; the scope
 * and parameters are ignored.
 */
package vet.inpulse.app

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

import vet.inpulse.app.settings.viewModels.AudioSettingsViewModel

class AudioSettingsViewModelDefinition {
    operator fun invoke(scope: Scope, parameters: ParametersHolder): Any =
        AudioSettingsViewModel()
}
