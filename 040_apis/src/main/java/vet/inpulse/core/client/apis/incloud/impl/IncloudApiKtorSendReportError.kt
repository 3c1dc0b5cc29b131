/*
 * Suspends while Ktor reads the response body and converts it to IncloudSendReportError.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.IncloudSendReportError

suspend fun HttpResponse.parseSendReportError(): IncloudSendReportError = body()
