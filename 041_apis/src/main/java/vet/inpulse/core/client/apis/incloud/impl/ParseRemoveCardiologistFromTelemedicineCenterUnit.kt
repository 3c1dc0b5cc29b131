/*
 * Consumes a cardiologist-removal response whose body carries no data.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

/**
 * Returns Unit once the body is read.
 */
internal suspend fun HttpResponse.parseRemoveCardiologistFromTelemedicineCenterUnit() =
    call.body<Unit>()
