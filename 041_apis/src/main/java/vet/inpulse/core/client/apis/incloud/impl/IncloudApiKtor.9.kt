package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.incloud.DateRef
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterReviewsForUserCardiologistResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterSummaryReviewsForTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.IncloudApi

class IncloudApiKtor : IncloudApi {

    override suspend fun getTelemedicineCenterSummaryReviewsForTelemedicineCenter(
        centerId: Uuid,
        dateRef: DateRef?,
    ): ApiResult2<GetTelemedicineCenterSummaryReviewsForTelemedicineCenterResponse.Success, Unit> =
        callApiParseBody {
            client.get(
                url = apiUrl / "telemedicine_centers/$centerId/reviews/summary/for_telemedicine_center",
            ) {
                // A null dateRef leaves date_ref off the request entirely rather than sending an
                // empty value.
                if (dateRef != null) {
                    // Month is interpolated as is, with no zero padding added here; year 2024 with
                    // an integer month of 3 is sent as "2024-3".
                    parameter("date_ref", "${dateRef.year}-${dateRef.month}")
                }
            }
        }

    override suspend fun createTelemedicineCenterSummaryReviewsForTelemedicineCenter(
        centerId: Uuid,
        year: Int,
        month: Int,
    ): ApiResult2<Unit, Unit> =
        callApiParseBody {
            client.get(
                url = apiUrl / "telemedicine_centers/$centerId/reviews/summary/for_telemedicine_center/$year/$month/create",
            )
        }

    override suspend fun getTelemedicineCenterReviewsForUserCardiologist(
        dateRef: DateRef?,
    ): ApiResult2<GetTelemedicineCenterReviewsForUserCardiologistResponse.Success, Unit> =
        callApiParseBody {
            client.get(
                url = apiUrl / "telemedicine_centers/reviews/for_user_cardiologist",
            ) {
                // Same date_ref rule as the center summary: omitted on null, "year-month"
                // otherwise.
                if (dateRef != null) {
                    parameter("date_ref", "${dateRef.year}-${dateRef.month}")
                }
            }
        }

}
