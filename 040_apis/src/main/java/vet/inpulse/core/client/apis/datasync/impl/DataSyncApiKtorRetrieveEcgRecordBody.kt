/*
 * Decodes a response body into an EcgRecordDTO via Ktor's body(); decoding failures propagate as
 * exceptions.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.models.cloud.dto.EcgRecordDTO

internal suspend fun HttpResponse.retrieveEcgRecordBody() : EcgRecordDTO  = body()
