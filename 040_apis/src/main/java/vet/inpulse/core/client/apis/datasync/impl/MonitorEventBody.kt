/*
 * Suspends to read a Ktor response and deserialize its body as a MonitorEventDTO.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.models.cloud.dto.MonitorEventDTO

public suspend inline fun HttpResponse.monitorEventBody(): MonitorEventDTO = body<MonitorEventDTO>()
