/*
 * Suspends while Ktor reads the response body and converts it to
 * IncloudUnlockRemoteReportRequestError.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.IncloudUnlockRemoteReportRequestError

suspend fun HttpResponse.parseUnlockReportRequestError(): IncloudUnlockRemoteReportRequestError = body()
