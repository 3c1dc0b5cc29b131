/*
 * Maps any string key to the same ScreenModelStore object, ignoring the string.
 */
package vet.inpulse.app.registration.screens.patients

import cafe.adriel.voyager.core.model.ScreenModelStore

private val breedsListScreenStoreKeyProvider = { _: String -> ScreenModelStore }
