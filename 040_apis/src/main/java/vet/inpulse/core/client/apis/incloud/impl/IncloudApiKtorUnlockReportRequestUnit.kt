/*
 * Receives the unlock-request response as Unit, so Ktor discards its body.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

suspend fun HttpResponse.parseUnlockReportRequestUnit(): Unit = body()
