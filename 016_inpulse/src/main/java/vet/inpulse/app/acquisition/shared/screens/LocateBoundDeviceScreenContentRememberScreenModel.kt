/*
 * Function that maps any string key to the ScreenModelStore object itself and ignores the
 * argument.
 */
package vet.inpulse.app.acquisition.shared.screens

import cafe.adriel.voyager.core.model.ScreenModelStore

public object LocateBoundDeviceScreenContentRememberScreenModel :
    Function1<String, ScreenModelStore> {
  public override fun invoke(it: String): ScreenModelStore = ScreenModelStore
}
