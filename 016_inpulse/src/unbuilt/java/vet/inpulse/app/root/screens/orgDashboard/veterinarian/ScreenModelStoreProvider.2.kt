package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import cafe.adriel.voyager.core.model.ScreenModelStore

// Resolves the shared screen model store for any key.
val ScreenModelStoreProvider = { _: String -> ScreenModelStore }
