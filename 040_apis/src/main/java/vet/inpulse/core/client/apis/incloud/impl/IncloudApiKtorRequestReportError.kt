/*
 * Suspends while Ktor reads the response body and converts it to the request-report Error type.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.IncloudRequestRemoteReportResponse

suspend fun HttpResponse.parseRequestReportError(): IncloudRequestRemoteReportResponse.Error = body()
