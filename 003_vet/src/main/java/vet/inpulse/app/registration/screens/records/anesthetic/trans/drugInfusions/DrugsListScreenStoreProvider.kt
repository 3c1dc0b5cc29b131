/*
 * Lambda that ignores its string argument and always yields ScreenModelStore.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import cafe.adriel.voyager.core.model.ScreenModelStore

internal val DrugsListScreenStoreProvider = { it: String -> ScreenModelStore }
