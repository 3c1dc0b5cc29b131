/*
 * Suspends and returns the initial species list that StaticDataInitializer supplies.
 */
package test

import vet.inpulse.core.models.model.Species
import vet.inpulse.core.staticData.StaticDataInitializer

suspend fun loadSpeciesList(): List<Species> {
    return StaticDataInitializer.getInitialSpeciesList()
}
