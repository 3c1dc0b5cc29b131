/*
 * Decodes an HTTP response body into the nested Success type of
 * CanLinkOrganizationToTelemedicineCentralResponse with Ktor's suspending typed body() call.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.CanLinkOrganizationToTelemedicineCentralResponse

internal suspend fun HttpResponse.canLinkOrganizationToTelemedicineCentralSuccessBody() =
    body<CanLinkOrganizationToTelemedicineCentralResponse.Success>()
