/*
 * A lambda that ignores its String argument and always returns ScreenModelStore.
 */
package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import cafe.adriel.voyager.core.model.ScreenModelStore

private val ScreenModelStoreProvider =
    { _: String -> ScreenModelStore }
