package vet.inpulse.app.root.screens.telemedControl

import cafe.adriel.voyager.core.model.ScreenModelStore

// Every key resolves to the single shared store.
private fun MyTelemedicineCentersListContentScreenModelStore(key: String): ScreenModelStore {
    // The key is ignored, so screens share one store and their models stay keyed by the screen
    // itself.
    return ScreenModelStore
}
