/*
 * Decodes the HTTP response body into the lock report request error type through the Ktor client's
 * body conversion.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.IncloudLockRemoteReportRequestError

internal suspend fun parseLockReportRequestErrorBody(
    response: HttpResponse,
): IncloudLockRemoteReportRequestError = response.body()
