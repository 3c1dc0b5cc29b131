/*
 * Each override switches to the database dispatcher and then does one of two things: it calls a
 * top-level function of the same name, imported under a FromDb alias, or it runs its query inline.
 * The aliases are needed because, inside this class, an unqualified call such as loadAllSpecies()
 * resolves to the member itself, so the override would call itself. The three saves written inline
 * follow one pattern. For each item, an existence query by id chooses between an insert of the
 * whole entity and an update that names every column.
 */
package vet.inpulse.core.client.database.staticData

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import vet.inpulse.core.client.database.DatabaseInpulse
import vet.inpulse.core.client.database.DrugCombinationEntity
import vet.inpulse.core.client.database.StaticDataQueries
import vet.inpulse.core.client.database.application.converters.toDbEntity
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.client.database.utils.ClientDatabase
import vet.inpulse.core.models.model.Breed
import vet.inpulse.core.models.model.DbVersionType
import vet.inpulse.core.models.model.Drug
import vet.inpulse.core.models.model.DrugCombination
import vet.inpulse.core.models.model.Species
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.client.database.staticData.loadAllSpecies as loadAllSpeciesFromDb
import vet.inpulse.core.client.database.staticData.loadBreed as loadBreedFromDb
import vet.inpulse.core.client.database.staticData.loadBreedsFromSpecies as loadBreedsFromSpeciesFromDb
import vet.inpulse.core.client.database.staticData.loadDbVersionOrNull as loadDbVersionOrNullFromDb
import vet.inpulse.core.client.database.staticData.loadDbVersions as loadDbVersionsFromDb
import vet.inpulse.core.client.database.staticData.loadDrugClassifications as loadDrugClassificationsFromDb

/**
 * Static data (species, breeds, drugs and their classifications and combinations, and the version
 * of each list) kept in the local database. Every call runs on the client database dispatcher and
 * returns its failure as a Result; each list is saved in one transaction, updating the ids that
 * are stored already and inserting the others.
 */
class StaticDataDBConnectorImpl(
    db: DatabaseInpulse,
) : StaticDataDBConnector {
    /**
     * Internal rather than private, so functions elsewhere in this module can also issue queries
     * through it.
     */
    internal val queries: StaticDataQueries = db.staticDataQueries

    /**
     * A getter, so ClientDatabase.dispatcher is read on every call rather than captured once when
     * the connector is built.
     */
    private val dispatcher: CoroutineDispatcher get() = ClientDatabase.dispatcher

    override suspend fun updateDbVersion(type: DbVersionType, version: Int): Result<Unit> =
        withContext(dispatcher) { updateDbVersionWithContext(type, version) }

    override suspend fun loadDbVersionOrNull(type: DbVersionType): Result<Int?> =
        withContext(dispatcher) { loadDbVersionOrNullFromDb(type) }

    override suspend fun loadDbVersions(): Result<Map<DbVersionType, Int>> =
        withContext(dispatcher) { loadDbVersionsFromDb() }

    override suspend fun saveSpecies(species: List<Species>): Result<Unit> =
        withContext(dispatcher) { saveSpeciesWithContext(species) }

    override suspend fun loadSpecies(speciesId: Int): Result<Species?> = withContext(dispatcher) {
        // executeAsOneOrNull gives null when no species has this id, so a missing id comes back as
        // a successful Result holding null. An exception, such as more than one row matching the
        // id, becomes a failed Result through runCatching.
        runCatching { queries.loadSpecies(speciesId).executeAsOneOrNull()?.toModel() }
    }

    override suspend fun loadAllSpecies(): Result<List<Species>> =
        withContext(dispatcher) { loadAllSpeciesFromDb() }

    override suspend fun saveDrugs(drugList: List<Drug>): Result<Unit> =
        withContext(dispatcher) { saveDrugsWithContext(drugList) }

    override suspend fun loadAllDrugs(): Result<List<Drug>> =
        withContext(dispatcher) { loadAllDrugsWithContext() }

    override suspend fun saveDrugClassifications(list: List<Drug.Classification>): Result<Unit> =
        withContext(dispatcher) {
            runCatching {
                // The whole list is written in one transaction. If any insert or update throws,
                // the transaction rolls back, nothing from the list stays written, and runCatching
                // turns the exception into a failed Result.
                queries.transaction {
                    // Each id is looked up inside the same transaction, so the lookup sees rows
                    // written earlier in this loop. For example, a list holding id 4 twice inserts
                    // the first item and then updates that row with the second, leaving the later
                    // values.
                    list.forEach { item ->
                        when (queries.drugClassificationExists(item.id).executeAsOneOrNull()) {
                            // A null from the existence query means no row has this id yet. Any
                            // returned value means the row exists, and its three language columns
                            // are overwritten.
                            null -> queries.insertDrugClassification(item.toDbEntity())
                            else -> queries.updateDrugClassification(pt = item.pt, en = item.en, es = item.es, id = item.id)
                        }
                    }
                }
            }
        }

    override suspend fun loadDrugClassifications(): Result<List<Drug.Classification>> =
        withContext(dispatcher) { loadDrugClassificationsFromDb() }

    override suspend fun loadDrugCombinations(): Result<List<DrugCombination>> = withContext(dispatcher) {
        // Each stored combination row becomes its model in the order the query returns; an empty
        // table gives an empty list, not a failure.
        runCatching { queries.loadAllDrugCombinations().executeAsList().map(DrugCombinationEntity::toModel) }
    }

    override suspend fun saveDrugCombinations(list: List<DrugCombination>): Result<Unit> =
        withContext(dispatcher) {
            runCatching {
                queries.transaction {
                    // The same per-id choice between insert and update as for classifications;
                    // here drugIds and name are rewritten for an id that is already stored.
                    list.forEach { item ->
                        when (queries.drugCombinationExists(item.id).executeAsOneOrNull()) {
                            null -> queries.insertDrugCombination(item.toDbEntity())
                            else -> queries.updateDrugCombination(drugIds = item.drugIds, name = item.name, id = item.id)
                        }
                    }
                }
            }
        }

    override suspend fun saveBreeds(breedList: List<Breed>): Result<Unit> =
        withContext(dispatcher) {
            runCatching {
                queries.transaction {
                    // Breeds follow the same pattern. The update passes every listed column,
                    // active included, so a breed sent again with different values keeps its row
                    // and id, and only those columns change.
                    breedList.forEach { item ->
                        when (queries.breedExists(item.id).executeAsOneOrNull()) {
                            null -> queries.insertBreed(item.toDbEntity())
                            else -> queries.updateBreed(
                                speciesId = item.speciesId,
                                pt = item.pt,
                                en = item.en,
                                es = item.es,
                                rawVariants = item.rawVariants,
                                active = item.active,
                                id = item.id,
                            )
                        }
                    }
                }
            }
        }

    override suspend fun loadBreedsFromSpecies(speciesId: Int): Result<List<Breed>> =
        withContext(dispatcher) { loadBreedsFromSpeciesFromDb(speciesId) }

    override suspend fun loadBreed(breedId: Int): Result<Breed?> =
        withContext(dispatcher) { loadBreedFromDb(breedId) }

    override suspend fun loadAllBreeds(): Result<List<Breed>> =
        withContext(dispatcher) { loadAllBreedsWithContext() }
}
