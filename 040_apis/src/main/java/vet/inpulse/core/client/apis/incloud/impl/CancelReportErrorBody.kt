/*
 * Decodes an HTTP response body into the cancel-report error type, which body() infers from the
 * declared return type.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.IncloudCancelReportRequestError

internal suspend fun HttpResponse.cancelReportErrorBody(): IncloudCancelReportRequestError =
    call.body()
