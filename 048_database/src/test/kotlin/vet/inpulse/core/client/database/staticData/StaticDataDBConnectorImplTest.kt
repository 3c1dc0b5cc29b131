/*
 * Checks how the static-data connector stores reference lists and their version numbers. Saving a
 * list whose ids are already stored updates those rows and inserts the rest. Lookups by an unknown
 * id, or by a species without breeds, come back null or empty. Version entries are inserted on
 * first use and overwritten afterwards.
 */
package vet.inpulse.core.client.database.staticData

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.test.runTest
import vet.inpulse.core.client.database.newTestDatabase
import vet.inpulse.core.models.model.Breed
import vet.inpulse.core.models.model.DbVersionType
import vet.inpulse.core.models.model.Drug
import vet.inpulse.core.models.model.DrugCombination
import vet.inpulse.core.models.model.DrugDosageUnit
import vet.inpulse.core.models.model.Species

class StaticDataDBConnectorImplTest {
    /**
     * The connector wraps a fresh database from newTestDatabase. Every call returns a Result that
     * getOrThrow unwraps, so a failed save fails the test at that line.
     */
    private val connector = StaticDataDBConnectorImpl(newTestDatabase())

    @Test
    fun `saving a list updates stored ids and inserts the others`() = runTest {
        connector.saveSpecies(listOf(Species(1, "Cão", "Dog", "Perro", true))).getOrThrow()
        // Species 1 is saved again with active false, next to a new species 2. The flags read back
        // as false then true, so the first row was updated rather than duplicated.
        connector.saveSpecies(listOf(Species(1, "Cão", "Dog", "Perro", false), Species(2, "Gato", "Cat", "Gato", true))).getOrThrow()
        assertEquals(listOf(false, true), connector.loadAllSpecies().getOrThrow().map { it.active })
        assertNull(connector.loadSpecies(3).getOrThrow())

        val breed = Breed(10, 2, "Siamês", "Siamese", "Siamés", "siam", true)
        connector.saveBreeds(listOf(breed)).getOrThrow()
        // Saving breed 10 a second time with a changed English name leaves one breed for species
        // 2, carrying the new name.
        connector.saveBreeds(listOf(breed.copy(en = "Siamese cat"))).getOrThrow()
        assertEquals(listOf("Siamese cat"), connector.loadBreedsFromSpecies(2).getOrThrow().map { it.en })
        assertEquals(emptyList(), connector.loadBreedsFromSpecies(1).getOrThrow())

        val drug = Drug(5, "Propofol", "", "Propofol", "", "Propofol", "", true, listOf(1, 2), DrugDosageUnit.MG_PER_KG)
        connector.saveDrugs(listOf(drug)).getOrThrow()
        connector.saveDrugs(listOf(drug.copy(isActive = false))).getOrThrow()
        assertEquals(listOf(drug.copy(isActive = false)), connector.loadAllDrugs().getOrThrow())

        connector.saveDrugClassifications(listOf(Drug.Classification(1, "a", "b", "c"))).getOrThrow()
        assertEquals(listOf(Drug.Classification(1, "a", "b", "c")), connector.loadDrugClassifications().getOrThrow())
        connector.saveDrugCombinations(listOf(DrugCombination(3, listOf(5), "mix"))).getOrThrow()
        assertEquals(listOf(DrugCombination(3, listOf(5), "mix")), connector.loadDrugCombinations().getOrThrow())
    }

    @Test
    fun `versions are inserted once and then updated`() = runTest {
        assertNull(connector.loadDbVersionOrNull(DbVersionType.SPECIES).getOrThrow())
        // Two writes to SPECIES leave only the later value 4, while DRUG gets its own entry with
        // 2.
        connector.updateDbVersion(DbVersionType.SPECIES, 1).getOrThrow()
        connector.updateDbVersion(DbVersionType.SPECIES, 4).getOrThrow()
        connector.updateDbVersion(DbVersionType.DRUG, 2).getOrThrow()
        assertEquals(mapOf(DbVersionType.SPECIES to 4, DbVersionType.DRUG to 2), connector.loadDbVersions().getOrThrow())
    }
}
