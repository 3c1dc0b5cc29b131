/*
 * Returns Voyager's ScreenModelStore object for any string; the argument is ignored.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans

import cafe.adriel.voyager.core.model.ScreenModelStore

internal val AnestheticRecordTransStoreProvider = { it: String -> ScreenModelStore }
