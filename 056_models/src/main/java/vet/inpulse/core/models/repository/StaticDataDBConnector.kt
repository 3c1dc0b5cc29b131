/*
 * Declares suspending save and load calls for reference data (species, breeds, drugs, drug
 * classifications and drug combinations) and for a stored version number per DbVersionType. Each
 * call wraps its outcome in a Result, so a caller checks that value for failure.
 */
package vet.inpulse.core.models.repository

import vet.inpulse.core.models.model.Breed
import vet.inpulse.core.models.model.DbVersionType
import vet.inpulse.core.models.model.Drug
import vet.inpulse.core.models.model.DrugCombination
import vet.inpulse.core.models.model.Species

interface StaticDataDBConnector {


    suspend fun updateDbVersion(type: DbVersionType, version: Int): Result<Unit>

    /**
     * The nullable Int lets a type with no stored version come back as a successful Result holding
     * null.
     */
    suspend fun loadDbVersionOrNull(type: DbVersionType): Result<Int?>
    suspend fun loadDbVersions(): Result<Map<DbVersionType, Int>>


    suspend fun saveSpecies(species: List<Species>): Result<Unit>

    /**
     * A missing species id can come back as a success holding null rather than as a failure.
     */
    suspend fun loadSpecies(speciesId: Int): Result<Species?>

    suspend fun loadAllSpecies(): Result<List<Species>>


    suspend fun saveDrugs(drugList: List<Drug>): Result<Unit>
    suspend fun loadAllDrugs(): Result<List<Drug>>


    suspend fun saveDrugClassifications(list: List<Drug.Classification>): Result<Unit>
    suspend fun loadDrugClassifications(): Result<List<Drug.Classification>>


    suspend fun loadDrugCombinations(): Result<List<DrugCombination>>
    suspend fun saveDrugCombinations(list: List<DrugCombination>): Result<Unit>


    suspend fun saveBreeds(breedList: List<Breed>): Result<Unit>

    /**
     * Returns only the breeds tied to the given species id.
     */
    suspend fun loadBreedsFromSpecies(speciesId: Int): Result<List<Breed>>

    suspend fun loadBreed(breedId: Int): Result<Breed?>

    suspend fun loadAllBreeds(): Result<List<Breed>>
}
