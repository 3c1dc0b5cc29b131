/*
 * Wraps a window controller as a no-argument function that closes that window when invoked.
 */
package vet.inpulse.app.acquisition.shared.screens

import vet.inpulse.app.shared.window.WindowController

private data class LocateBoundDeviceScreenCloseWindow(
  private val windowController: WindowController,
) : Function0<Unit> {
  public override fun invoke() {
    windowController.close()
  }
}
