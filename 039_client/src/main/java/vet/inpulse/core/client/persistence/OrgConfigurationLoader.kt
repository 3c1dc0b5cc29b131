package vet.inpulse.core.client.persistence

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.OrgConfiguration

/**
 * A local source of organization settings that take precedence over the server and database
 * values; an empty map means it sets nothing.
 */
interface OrgConfigurationLoader {
    /**
     * Keys missing from the map are left to the server and database values.
     */
    suspend fun loadAllOrgConfigurations(orgId: Uuid): Result<Map<OrgConfiguration, String>>
}
