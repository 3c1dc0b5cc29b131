/*
 * Contract for reading and writing per-organization configuration values as strings keyed by
 * OrgConfiguration, with every call reporting failure through Result.
 */
package vet.inpulse.core.client.database.application

import kotlin.uuid.Uuid

import vet.inpulse.core.models.model.OrgConfiguration

interface OrgConfigurationDBConnector {
    suspend fun loadOrgConfigurationOrNull(orgId: Uuid, config: OrgConfiguration): Result<String?>
    suspend fun saveOrgConfiguration(orgId: Uuid, configuration: OrgConfiguration, value: String): Result<Unit>
    /**
     * Unlike the single save, map values may be null.
     */
    suspend fun saveOrgConfigurations(orgId: Uuid, userConfigurations: Map<OrgConfiguration, String?>): Result<Unit>
}
