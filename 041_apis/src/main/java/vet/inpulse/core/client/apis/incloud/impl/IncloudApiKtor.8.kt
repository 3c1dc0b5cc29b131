package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.Url
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.incloud.CreateTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.CreateTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.IncloudApi

/**
 * The opt-in is required because kotlin.uuid.Uuid is experimental, and it covers every method here
 * that takes a Uuid id.
 */
@OptIn(ExperimentalUuidApi::class)
class IncloudApiKtor(
    val client: HttpClient,
    val apiUrl: Url,
) : IncloudApi {

    override suspend fun createTelemedicineCenterReviewsPerOrganizationForTelemedicineCenter(
        centerId: Uuid,
        year: Int,
        month: Int,
        organizationId: Uuid?
    ): ApiResult2<
            Unit,
            CreateTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse
            > {
        // Year and month are inserted as plain integers with no zero padding, so month 3 produces
        // ".../3/create", not ".../03/create".
        val url = apiUrl /
                "telemedicine_centers/$centerId/reviews/per_organization/for_telemedicine_center/$year/$month/create"

        // A successful call carries no body (Unit); only the error side is parsed into the typed
        // response.
        return callApiParseBody {
            client.get(url) {
                // The organization filter is optional
                if (organizationId != null) {
                    // When the id is null, no organization_id key is sent at all, rather than an
                    // empty value.
                    parameter("organization_id", organizationId)
                }
            }
        }
    }

    override suspend fun getTelemedicineCenterReviewsPerCardiologistForTelemedicineCenter(
        centerId: Uuid,
        year: Int,
        month: Int,
    ): ApiResult2<
            GetTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse.Success,
            Unit
            > {
        val url = apiUrl /
                "telemedicine_centers/$centerId/reviews/per_cardiologist/for_telemedicine_center/$year/$month"

        // The reverse of the create calls: the success body is parsed, and errors carry Unit.
        return callApiParseBody {
            client.get(url)
        }
    }

    override suspend fun createTelemedicineCenterReviewsPerCardiologistForTelemedicineCenter(
        centerId: Uuid,
        year: Int,
        month: Int,
        cardiologistId: Uuid?
    ): ApiResult2<
            Unit,
            CreateTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse
            > {
        val url = apiUrl /
                "telemedicine_centers/$centerId/reviews/per_cardiologist/for_telemedicine_center/$year/$month/create"

        return callApiParseBody {
            client.get(url) {
                // The cardiologist filter is optional
                if (cardiologistId != null) {
                    // When the id is null, no cardiologist_id key is sent at all.
                    parameter("cardiologist_id", cardiologistId)
                }
            }
        }
    }

}
