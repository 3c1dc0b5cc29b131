/*
 * Decodes a response body as the unlink operation's error result.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.UnLinkTelemedicineCenterFromOrganizationResult

/**
 * body() infers its target type from the declared return type.
 */
private suspend fun HttpResponse.unLinkTelemedicineCenterFromOrganizationBodyError(): UnLinkTelemedicineCenterFromOrganizationResult.Error = call.body()
