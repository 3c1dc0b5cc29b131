/*
 * Maps any string key to the single ScreenModelStore object; the key itself is ignored.
 */
package vet.inpulse.app.root.screens.telemedControl

import cafe.adriel.voyager.core.model.ScreenModelStore

object `InviteCardiologistToTelemedicineScreen$Content$$inlined$rememberScreenModel$1` :
    Function1<String, ScreenModelStore> {
    override fun invoke(it: String): ScreenModelStore = ScreenModelStore
}
