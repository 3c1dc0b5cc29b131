/*
 * Decodes a response body into an AnestheticRecordDTO through Ktor's body() content conversion.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.models.cloud.dto.AnestheticRecordDTO

internal suspend fun HttpResponse.retrieveAnestheticRecordBody() : AnestheticRecordDTO  = body()
