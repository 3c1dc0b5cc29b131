package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.http.Url
import io.ktor.http.takeFrom
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.incloud.GetMyTelemedicineCentersResponse
import vet.inpulse.core.client.apis.incloud.GetOrganizationsFromTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.IncloudApi

public class IncloudApiKtor(
    private val urlString: String,
    val client: HttpClient,
) : IncloudApi {
    /**
     * Parsed once at construction, so every request builds its path from this same value.
     */
    val apiUrl: Url = Url(urlString)


    public override suspend fun getMyTelemedicineCenters():
        ApiResult2<GetMyTelemedicineCentersResponse.Success, Unit> =
        callApiParseBody(
            call = { client.get { url.takeFrom(apiUrl / "telemedicine_centers/user") } },
        )


    /**
     * The Uuid is placed in the path in its toString form, hyphenated lowercase hex.
     */
    public override suspend fun getOrganizationsFromTelemedicineCenter(
        telemedicineCenterId: kotlin.uuid.Uuid,
    ): ApiResult2<GetOrganizationsFromTelemedicineCenterResponse.Success, Unit> =
        callApiParseBody(
            call = { client.get { url.takeFrom(apiUrl / "telemedicine_centers/$telemedicineCenterId/organizations") } },
        )


    /**
     * year and month go into the path as plain decimal Ints with no padding or range check, so
     * month 3 is sent as "3", and 0 or 13 reach the server unchanged.
     */
    public override suspend fun getTelemedicineCenterReviewsPerOrganizationForTelemedicineCenter(
        centerId: kotlin.uuid.Uuid,
        year: Int,
        month: Int,
    ): ApiResult2<GetTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse.Success, Unit> =
        callApiParseBody(
            call = { client.get { url.takeFrom(apiUrl / "telemedicine_centers/$centerId/reviews/per_organization/for_telemedicine_center/$year/$month") } },
        )
}
