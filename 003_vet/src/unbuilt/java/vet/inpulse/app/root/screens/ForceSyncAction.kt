/*
 * Returns this view model's forceSync, bound to it, as a no-argument callback.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.RootViewModel

internal fun RootViewModel.forceSyncAction(): () -> Unit = ::forceSync
