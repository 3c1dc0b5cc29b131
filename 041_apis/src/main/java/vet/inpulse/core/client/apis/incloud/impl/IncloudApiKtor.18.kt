package vet.inpulse.core.client.apis.incloud.impl

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.auth.authProviders
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.Url
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.callApiParseResponse
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.incloud.DateRef
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterReviewsForOrganizationResponse
import vet.inpulse.core.client.apis.incloud.IncloudApi

@OptIn(ExperimentalUuidApi::class)
@StabilityInferred(0)
class IncloudApiKtor(
    private val legacyApiUrl: Url,
    val client: HttpClient,
) : IncloudApi {

    override suspend fun getTelemedicineCenterReviewsForOrganization(
        organizationId: Uuid,
        dateRef: DateRef?,
    ): ApiResult2<GetTelemedicineCenterReviewsForOrganizationResponse.Success, Unit> = callApiParseBody {
        val url = apiUrl / "organizations/$organizationId/reviews/for_organization"
        client.get(url) {
            // A null dateRef sends no date_ref parameter at all; otherwise the value is year and
            // month joined by a hyphen, each written as its own string with no padding added.
            dateRef?.let { parameter("date_ref", "${it.year}-${it.month}") }
        }
    }

    override suspend fun createTelemedicineCenterReviewsForOrganization(organizationId: Uuid, year: Int, month: Int): ApiResult2<Unit, Unit> {
        return callApiParseBody {
            // Year and month are path segments here, not query parameters, and creation is
            // requested with GET.
            val url = apiUrl / "organizations/$organizationId/reviews/for_organization/$year/$month/create"
            client.get(url)
        }
    }

    override fun clearToken() {
        // Only a single bearer provider is expected; anything else leaves the tokens untouched.
        client.authProviders.filterIsInstance<BearerAuthProvider>().singleOrNull()?.clearToken()
    }

    override suspend fun getExamSamplingFromIncloudV1(waveformId: Uuid, leadName: String): ApiResult2<FloatArray, Unit> {
        return callApiParseResponse({
            // Waveform samplings are read from legacyApiUrl, unlike the review endpoints, and the
            // body is deserialized straight into a FloatArray; the empty third lambda supplies the
            // Unit error value.
            val url = legacyApiUrl / "samplings/$waveformId/$leadName/retrieve"
            client.get(url)
        }, { response ->
            response.body<FloatArray>()
        }, {
        })
    }
}
