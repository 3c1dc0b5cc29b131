package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import cafe.adriel.voyager.core.model.ScreenModelStore

// Every screen key resolves to the shared screen model store.
internal object MonitorEventsListScreenStoreFactory : (String) -> ScreenModelStore {
    /**
     * The key is ignored, so every screen shares one store.
     */
    override fun invoke(screenKey: String): ScreenModelStore {
        return ScreenModelStore
    }
}
