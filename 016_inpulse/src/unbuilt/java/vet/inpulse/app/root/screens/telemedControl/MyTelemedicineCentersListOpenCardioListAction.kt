/*
 * Builds a callback that, given a center's id and name, forwards them with the captured navigator
 * and scope to the screen's `Content$openCardioList`.
 */
package vet.inpulse.app.root.screens.telemedControl

import cafe.adriel.voyager.navigator.Navigator

import kotlinx.coroutines.CoroutineScope

import kotlin.uuid.Uuid

private fun MyTelemedicineCentersListOpenCardioListAction(
    navigator: Navigator,
    scope: CoroutineScope,
): (Uuid, String) -> Unit = { telemedicineCenterId: Uuid, telemedicineCenterName: String ->
    MyTelemedicineCentersListScreen.`Content$openCardioList`(
        navigator,
        scope,
        telemedicineCenterId,
        telemedicineCenterName,
    )
}
