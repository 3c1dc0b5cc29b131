package vet.inpulse.app.root.screens

import cafe.adriel.voyager.core.model.ScreenModelStore

// Every screen-model key resolves to the shared ScreenModelStore
private object SharedScreenModelStoreLookup : (String) -> ScreenModelStore {
    /**
     * The tag is ignored, so every key maps to the same ScreenModelStore object.
     */
    override operator fun invoke(tag: String): ScreenModelStore =
        ScreenModelStore
}
