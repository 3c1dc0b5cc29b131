/*
 * Turns a navigator into a back callback that pops its top screen.
 */
package vet.inpulse.app.root.screens.telemedControl

import cafe.adriel.voyager.navigator.Navigator

internal fun InviteCardiologistToTelemedicineBackAction(navigator: Navigator): () -> Unit {
    return navigator::pop
}
