package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import io.ktor.util.decodeBase64Bytes
import vet.inpulse.core.client.shared.cloud.ApiException

/** Decodes the base64 sampling data of a successful response into floats. */
internal suspend fun HttpResponse.parseSamplingFloats(): FloatArray {

    // Error statuses throw before the body is parsed, so error bodies never reach base64 decoding.
    if (!status.isSuccess()) {
        throw ApiException.fromResponse(this)
    }
    // The data field holds base64 text, which is decoded to bytes and then regrouped into floats.
    return call.body<SamplingResponse>().data
        .decodeBase64Bytes()
        .toFloatArray()
}
