package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.incloud.CreateOrganizationDTO
import vet.inpulse.core.client.apis.incloud.CreateOrganizationResponse
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class IncloudApiKtor(

) : IncloudApi {

	override suspend fun getReportRequestsFromOrganization(orgId: Uuid,
			since: Long?, until: Long?
		): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit> =
		callApiParseBody<List<IncloudTelemedicineReportRequestDTO>, Unit> {
		client.get(apiUrl / "organizations/$orgId/report_requests") {
		  // Ktor's parameter() skips null values, so a null since or until is left out of the
		  // query instead of being sent as text; both null asks for the range unbounded.
		  parameter("since", since)
		  parameter("until", until)
		}
	  }

	override suspend fun getReportRequest(organizationId: Uuid,
			id: Uuid
		): ApiResult2<IncloudTelemedicineReportRequestDTO, Unit> =
		callApiParseBody<IncloudTelemedicineReportRequestDTO, Unit> {
		client.get(apiUrl / "organizations/$organizationId/report_requests/$id/get")
	  }

	/**
	 * Unlike the read calls, whose error type is Unit, this declares a typed error,
	 * CreateOrganizationResponse.Error.
	 */
	override suspend fun createOrganization(name: String, serialNumber: String): ApiResult2<CreateOrganizationResponse.Success, CreateOrganizationResponse.Error> =
		callApiParseBody<CreateOrganizationResponse.Success, CreateOrganizationResponse.Error> {
		client.post(apiUrl / "organization/create") {
		  val dto = CreateOrganizationDTO(name, serialNumber)
		  // The JSON content type tells Ktor how to encode the DTO given to setBody.
		  contentType(ContentType.Application.Json)
		  setBody(dto)
		}
	  }

}
