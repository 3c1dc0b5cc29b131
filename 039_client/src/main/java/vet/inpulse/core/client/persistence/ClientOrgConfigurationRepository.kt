/*
 * Resolves per-organization boolean settings through three layers: an optional file loader, the
 * local database, and each setting's default value. The public getters all delegate to getValue,
 * which checks a cached file map first and, on a miss, syncs the org's settings from the sync API
 * into the database when that org's last successful sync is missing or stale. Sync timestamps are
 * kept both per org and globally, and both are written only after a successful sync.
 */
package vet.inpulse.core.client.persistence

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant
import kotlin.uuid.Uuid

import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.database.application.OrgConfigurationDBConnector
import vet.inpulse.core.models.model.OrgConfiguration
import vet.inpulse.shared.log.coreLogModule

public class ClientOrgConfigurationRepository(
    private val api: DataSyncApi,
    private val persistence: OrgConfigurationDBConnector,
    private val fileConfig: OrgConfigurationLoader? = null,
    private val reloadTimeout: Duration = 1.hours,
    private val clock: Clock = Clock.System
) {

    /**
     * Time of the most recent successful sync for any org; read only by the parameterless
     * shouldRefreshData.
     */
    private var lastCacheRefreshTimestamp: Instant? = null
    private val orgRefreshTimestamps: MutableMap<Uuid, Instant> = mutableMapOf()
    /**
     * Holds the file loader's values once a non-empty map has been loaded, and is not keyed by
     * org.
     */
    private val cachedFileConfigValues: MutableMap<OrgConfiguration, String> = mutableMapOf()
    private val logger = coreLogModule.getLogger(this::class)

    /**
     * String.toBoolean yields true only for "true" in any letter case, so any other stored text
     * reads as false.
     */
    public suspend fun getSaveRawPpg(orgId: Uuid): Result<Boolean> =
        getValue(orgId, OrgConfiguration.SAVE_RAW_PPG).map { it.toBoolean() }

    public suspend fun getSaveRawEcg(orgId: Uuid): Result<Boolean> =
        getValue(orgId, OrgConfiguration.SAVE_RAW_ECG).map { it.toBoolean() }

    public suspend fun getAcquisitionSimulationMode(orgId: Uuid): Result<Boolean> =
        getValue(orgId, OrgConfiguration.ACQUISITION_SIMULATION_MODE).map { it.toBoolean() }

    public suspend fun getDeltaPp(orgId: Uuid): Result<Boolean> =
        getValue(orgId, OrgConfiguration.DELTA_PP).map { it.toBoolean() }

    // Looks up the file config first, then the database (refreshed from the server when stale),
    // and finally falls back to the configuration's default value.
    private suspend fun getValue(
        orgId: Uuid,
        config: OrgConfiguration
    ): Result<String> {
        return try {
            // A failed file load throws here and is turned into Result.failure by the catch below.
            val fileValue = getFileConfigValues(orgId).getOrThrow()[config]
            return if (fileValue != null) {
                Result.success(fileValue)
            } else {
                if (shouldRefreshData(orgId)) {
                    // A failed sync ends the lookup with a failure, unlike a failed database read,
                    // which falls back to the default.
                    refreshData(orgId).getOrThrow()
                }
                val dbValue = persistence.loadOrgConfigurationOrNull(orgId, config)
                dbValue.exceptionOrNull()?.let {
                    logger.w(it) { "Error during db config data load. Returning default value" }
                }
                val value = dbValue.getOrNull() ?: config.defaultValue
                Result.success(value)
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Timestamps are set only on success, so after a failed sync the next lookup for that org
     * tries again.
     */
    private suspend fun refreshData(orgId: Uuid): Result<Unit> = runCatching {
        val configs = api.loadAllOrgConfigurations(orgId.toString()).getOrThrow()
        persistence.saveOrgConfigurations(orgId, configs).getOrThrow()
    }.onSuccess {
        lastCacheRefreshTimestamp = clock.now()
        orgRefreshTimestamps[orgId] = lastCacheRefreshTimestamp!!
    }.onFailure {
        logger.w(it) { "Error during refresh org config data (load from server or update db)" }
    }


    private suspend fun getFileConfigValues(orgId: Uuid): Result<Map<OrgConfiguration, String>> =
        runCatching {
            // An empty loaded map is never cached, so the loader is called again on every lookup.
            if (cachedFileConfigValues.isNotEmpty()) {
                return Result.success(cachedFileConfigValues)
            } else {
                // With no loader this yields null, and the elvis turns it into an empty map.
                fileConfig?.loadAllOrgConfigurations(orgId)?.getOrThrow()
                    .also {
                        if (it != null) {
                            cachedFileConfigValues.clear()
                            cachedFileConfigValues.putAll(it)
                        }
                    } ?: emptyMap()
            }
        }

    internal fun shouldRefreshData(): Boolean {
        val timestamp = lastCacheRefreshTimestamp ?: return true
        // With the one-hour default, a sync 59 minutes ago gives false, and one exactly 60 minutes
        // ago gives true because of >=.
        return clock.now() - timestamp >= reloadTimeout
    }

    private fun shouldRefreshData(orgId: Uuid): Boolean {
        val timestamp = orgRefreshTimestamps[orgId] ?: return true
        return clock.now() - timestamp >= reloadTimeout
    }

}
