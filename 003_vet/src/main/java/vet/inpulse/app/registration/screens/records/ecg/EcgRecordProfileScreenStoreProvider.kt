/*
 * Supplies Voyager's global ScreenModelStore for any string key, ignoring the argument.
 */
package vet.inpulse.app.registration.screens.records.ecg

import cafe.adriel.voyager.core.model.ScreenModelStore

internal object EcgRecordProfileScreenStoreProvider: (String) -> ScreenModelStore by {
    ScreenModelStore
}
