/*
 * Decodes a response body through Ktor's body() conversion into a map from OrgConfiguration to
 * nullable strings.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.models.model.OrgConfiguration

internal suspend fun HttpResponse.loadAllOrgConfigurationsBody() : Map<OrgConfiguration, kotlin.String?>  = body()
