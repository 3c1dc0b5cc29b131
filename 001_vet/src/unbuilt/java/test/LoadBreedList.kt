/*
 * Suspends and returns the initial breed list that StaticDataInitializer supplies.
 */
package test

import vet.inpulse.core.models.model.Breed
import vet.inpulse.core.staticData.StaticDataInitializer

suspend fun loadBreedList(): List<Breed> {
    return StaticDataInitializer.getInitialBreedList()
}
