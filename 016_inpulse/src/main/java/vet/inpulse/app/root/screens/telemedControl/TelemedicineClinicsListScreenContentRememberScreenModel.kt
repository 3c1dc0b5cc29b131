/*
 * Maps any String to the Voyager ScreenModelStore object, ignoring the string.
 */
package vet.inpulse.app.root.screens.telemedControl

import cafe.adriel.voyager.core.model.ScreenModelStore

val TelemedicineClinicsListScreenContentRememberScreenModel: (String) -> ScreenModelStore = {
    ScreenModelStore
}
