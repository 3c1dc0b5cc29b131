/*
 * Maps any key to the single global screen model store, ignoring the key.
 */
package vet.inpulse.app.root.screens.telemedControl

import cafe.adriel.voyager.core.model.ScreenModelStore

internal val ScreenModelStoreProvider: (String) -> ScreenModelStore =
    { ScreenModelStore }
