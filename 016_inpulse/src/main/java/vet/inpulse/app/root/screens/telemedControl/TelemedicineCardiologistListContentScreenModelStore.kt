package vet.inpulse.app.root.screens.telemedControl

import cafe.adriel.voyager.core.model.ScreenModelStore

// Every key resolves to the single shared store.
private fun TelemedicineCardiologistListContentScreenModelStore(key: String): ScreenModelStore {
    // The key is ignored; every caller receives the one shared store.
    return ScreenModelStore
}
