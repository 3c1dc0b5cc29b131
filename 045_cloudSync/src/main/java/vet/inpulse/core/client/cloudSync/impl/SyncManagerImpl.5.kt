package vet.inpulse.core.client.cloudSync.impl

import org.koin.core.component.KoinComponent
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.cloudSync.SyncManager
import vet.inpulse.core.models.model.DbVersionType
import vet.inpulse.core.models.repository.StaticDataDBConnector

class SyncManagerImpl(
    private val dataSyncApi: DataSyncApi,
    private val staticDataRepo: StaticDataDBConnector,
) : SyncManager, KoinComponent {

    // Fetches one kind of static data from the server, saves it locally and then records the new version.
    private suspend fun syncStaticData(type: DbVersionType, serverVersion: Int): Result<Unit> = when (type) {
        DbVersionType.DRUG -> {
            // getOrThrow inside mapCatching turns a failed save into a failure result, so the
            // version step below is skipped.
            dataSyncApi.getAllDrugs().mapCatching { drugs ->
                staticDataRepo.saveDrugs(drugs).getOrThrow()
            }
        }

        DbVersionType.SPECIES -> {
            dataSyncApi.getAllSpecies().mapCatching { species ->
                staticDataRepo.saveSpecies(species).getOrThrow()
            }
        }

        DbVersionType.BREED -> {
            dataSyncApi.getAllBreeds().mapCatching { breed ->
                staticDataRepo.saveBreeds(breed).getOrThrow()
            }
        }

        DbVersionType.DRUG_CLASSIFICATION -> {
            dataSyncApi.getAllDrugClassifications().mapCatching { drugClassifications ->
                staticDataRepo.saveDrugClassifications(drugClassifications).getOrThrow()
            }
        }

        DbVersionType.DRUG_COMBINATION -> {
            dataSyncApi.getAllDrugCombinations().mapCatching { drugCombinations ->
                staticDataRepo.saveDrugCombinations(drugCombinations).getOrThrow()
            }
        }

        // UNKNOWN has no data to fetch. It fails here, so no version is ever stored for it.
        DbVersionType.UNKNOWN -> Result.failure(IllegalStateException("cannot sync static data of type $type"))
    }.mapCatching {
        // Runs only if the fetch and save both succeeded, so a failed sync never records the
        // server version and the local version stays stale until a later attempt. Any error here
        // also turns into a failure result.
        staticDataRepo.updateDbVersion(type, serverVersion).getOrThrow() // update local db version
    }
}
