/*
 * Maps any String argument to the shared ScreenModelStore object, ignoring the argument.
 */
package vet.inpulse.app.acquisition.monitor.screens

import cafe.adriel.voyager.core.model.ScreenModelStore

private val MonitorAcquisitionConfigurationScreenRememberScreenModel:
    (String) -> ScreenModelStore =
    { ScreenModelStore }
