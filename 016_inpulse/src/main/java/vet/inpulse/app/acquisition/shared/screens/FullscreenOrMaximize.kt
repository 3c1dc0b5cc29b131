/*
 * Enlarges the window to suit the running platform: Android and iOS go fullscreen, while any
 * Desktop variant is maximized.
 */
package vet.inpulse.app.acquisition.shared.screens

import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

private fun fullscreenOrMaximize(windowController: WindowController) {
  when (NativePlatform.current) {
  KotlinPlatform.Android,
  KotlinPlatform.Ios -> windowController.fullscreen()
  is KotlinPlatform.Desktop -> windowController.maximize()
  }
}
