/*
 * Returns true only while acquisition is running and control is not active.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

private suspend fun inflatingCuffMapping(
    acquiring: Boolean,
    controlling: Boolean
) = acquiring && !controlling
