package vet.inpulse.app.root.screens.orgDashboard

import cafe.adriel.voyager.core.model.ScreenModelStore

// Resolves the screen model store for a key; always the global Voyager store.
internal val screenModelStoreFactory: (String) -> ScreenModelStore = { ScreenModelStore }
