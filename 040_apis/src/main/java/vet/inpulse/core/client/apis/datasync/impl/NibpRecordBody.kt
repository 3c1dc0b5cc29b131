/*
 * Deserializes the body of a Ktor response into a NibpRecordDTO, with the target type fixed here.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.models.cloud.dto.NibpRecordDTO

public suspend inline fun HttpResponse.nibpRecordBody(): NibpRecordDTO = body<NibpRecordDTO>()
