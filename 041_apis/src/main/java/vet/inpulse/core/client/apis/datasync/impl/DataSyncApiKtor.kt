/*
 * Implements the cloud data-sync API over Ktor: it builds endpoint URLs under the api/v1 or api/v2
 * base, sends JSON or multipart requests, and turns responses into typed results. At construction
 * it derives a configured copy of the injected client, with timeouts, JSON content negotiation,
 * default plugins and bearer auth, and member functions send their requests through that copy.
 * Sync and retrieve calls pass a suspend lambda that produces an HttpResponse to callApiParseBody
 * or callApiParseResponse, which return ApiResult2. Static-data calls instead wrap the work in
 * Kotlin Result and turn any non-success status into an ApiException. Uploads return a cold Flow
 * of UploadProgress that emits NotStarted, then Uploading events, then one Completed or Failed.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.auth.authProviders
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import vet.inpulse.core.client.apis.AccessTokenRefresher
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.client.shared.utils.apiLogModule
import vet.inpulse.core.models.cloud.ApiSyncRequest
import vet.inpulse.core.models.cloud.ApiSyncResult
import vet.inpulse.core.models.cloud.dto.EstablishmentDTO
import vet.inpulse.core.models.cloud.dto.OwnerDTO
import vet.inpulse.shared.log.LoggerInterface
import io.ktor.client.call.body
import vet.inpulse.core.client.apis.callApiParseResponse
import vet.inpulse.core.models.cloud.dto.PatientDTO
import vet.inpulse.core.models.cloud.dto.VeterinarianDTO
import vet.inpulse.core.models.cloud.dto.AnestheticRecordDTO
import vet.inpulse.core.models.cloud.dto.NibpRecordDTO
import vet.inpulse.core.models.cloud.dto.EcgRecordDTO
import vet.inpulse.core.models.cloud.dto.EcgReportDTO
import vet.inpulse.core.models.cloud.dto.MonitorEventDTO
import vet.inpulse.core.models.cloud.dto.NibpResultDTO
import io.ktor.client.request.get
import io.ktor.http.takeFrom
import vet.inpulse.core.models.cloud.dto.DrugInfusionDTO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import io.ktor.client.request.request
import io.ktor.http.isSuccess
import vet.inpulse.core.models.model.DbVersionType
import vet.inpulse.core.models.model.Drug
import vet.inpulse.core.models.model.DrugCombination
import vet.inpulse.core.models.model.Species
import kotlinx.coroutines.flow.Flow
import okio.ByteString
import okio.Source
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.apis.datasync.SupportedImageExtension
import vet.inpulse.core.models.model.Breed
import vet.inpulse.core.models.model.OrgConfiguration
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.forms.InputProvider
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.url
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.content.PartData
import kotlinx.coroutines.flow.channelFlow
import kotlinx.io.buffered
import kotlinx.io.okio.asKotlinxIoRawSource
import vet.inpulse.core.models.cloud.UploadDataResponse
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import vet.inpulse.core.client.apis.impl.installDefaultPlugins
import vet.inpulse.core.client.shared.cloud.kotlinxSerializationJson

/**
 * The constructor's client is not stored as given; only its configured copy below is kept.
 * tokenRefresher is internal, so other code in the same module can read it.
 */
class DataSyncApiKtor(
    client: HttpClient,
    internal val tokenRefresher: AccessTokenRefresher,
    rootUrl: Url,
) : DataSyncApi {

    /**
     * Used only for debug messages while an upload is in progress.
     */
    val logger: LoggerInterface = apiLogModule.getLogger(this::class)

    /**
     * Both bases are computed once from rootUrl with the div operator, and every endpoint path in
     * this class is appended to one of them.
     */
    val apiV1Url = rootUrl / "api/v1"
    val apiV2Url = rootUrl / "api/v2"

    /**
     * The when is exhaustive over ApiLevel, so adding a level requires a new branch here.
     */
    fun apiUrl(apiLevel: ApiLevel) = when (apiLevel) {
        ApiLevel.V1 -> apiV1Url
        ApiLevel.V2 -> apiV2Url
    }

    /**
     * HttpClient.config returns a new client that inherits the injected client's setup plus the
     * additions below. This property shadows the constructor parameter, so every member function
     * uses the configured client.
     */
    val client = client
        .config {
            // this@config is the HttpClientConfig receiver of the config block. configureClient
            // installs its plugins on that receiver.
            configureClient(this@config)
        }

    /**
     * Looks up the bearer provider that configureClient installs. singleOrNull yields null when no
     * provider, or more than one, is found, and the call then does nothing. Once the cached token
     * is cleared, the provider loads tokens again on the next request.
     */
    override fun clearToken() {
        client.authProviders.filterIsInstance<BearerAuthProvider>().singleOrNull()?.clearToken()
    }

    override suspend fun syncEstablishments(
        orgId: String,
        request: ApiSyncRequest<EstablishmentDTO>,
    ): ApiResult2<ApiSyncResult<EstablishmentDTO>, ApiException> {
        // With orgId "42", the segments appended to rootUrl are "api/v2", "orgs/42" and
        // "establishments/sync".
        val url = orgUrl(orgId = orgId, apiLevel = ApiLevel.V2) / "establishments/sync"
        // Wrapping the request in a lambda leaves it unsent here; callApiParseBody runs it and
        // maps the response.
        val call: suspend () -> HttpResponse = {
            client.post(url) {
                // The JSON content type lets ContentNegotiation pick its kotlinx JSON converter to
                // serialize the ApiSyncRequest.
                setBody(request)
                contentType(ContentType.Application.Json)
            }
        }
        return callApiParseBody(call)
    }

    override suspend fun syncOwners(
        orgId: String,
        request: ApiSyncRequest<OwnerDTO>,
    ): ApiResult2<ApiSyncResult<OwnerDTO>, ApiException> {
        val url = orgUrl(orgId = orgId, apiLevel = ApiLevel.V2) / "owners/sync"
        val call: suspend () -> HttpResponse = {
            client.post(url) {
                setBody(request)
                contentType(ContentType.Application.Json)
            }
        }
        return callApiParseBody(call)
    }

    /**
     * The orgUrl overloads default to V1. The sync and retrieve calls pass V2 explicitly.
     */
    enum class ApiLevel {
        V1, V2
    }

    override suspend fun syncPatients(
        orgId: String,
        request: ApiSyncRequest<PatientDTO>
    ): ApiResult2<ApiSyncResult<PatientDTO>, ApiException> {
        val url = orgUrl(orgId, ApiLevel.V2) / "patients/sync"
        // callApiParseResponse takes three lambdas: one sends the request, one parses a success
        // body, and one parses an error body into ApiException.
        return callApiParseResponse(
            {
                client.post(url) {
                    setBody(request)
                    contentType(ContentType.Application.Json)
                }
            },
            { response -> response.body<ApiSyncResult<PatientDTO>>() },
            { response -> response.body<ApiException>() }
        )
    }

    override suspend fun syncVeterinarians(
        orgId: String,
        request: ApiSyncRequest<VeterinarianDTO>
    ): ApiResult2<ApiSyncResult<VeterinarianDTO>, ApiException> {
        val url = orgUrl(orgId, ApiLevel.V2) / "veterinarians/sync"
        return callApiParseResponse(
            {
                client.post(url) {
                    setBody(request)
                    contentType(ContentType.Application.Json)
                }
            },
            { response -> response.body<ApiSyncResult<VeterinarianDTO>>() },
            { response -> response.body<ApiException>() }
        )
    }

    /**
     * Same flow as syncEstablishments: one JSON POST whose response callApiParseBody parses.
     */
    override suspend fun syncAnestheticRecords(orgId: String, request: ApiSyncRequest<AnestheticRecordDTO>): ApiResult2<ApiSyncResult<AnestheticRecordDTO>, ApiException> {
        val url = orgUrl(orgId, ApiLevel.V2) / "anesthetic_records/sync"
        return callApiParseBody {
            client.post(url) {
                setBody(request)
                contentType(ContentType.Application.Json)
            }
        }
    }

    override suspend fun syncNibpRecords(orgId: String, request: ApiSyncRequest<NibpRecordDTO>): ApiResult2<ApiSyncResult<NibpRecordDTO>, ApiException> {
        val url = orgUrl(orgId, ApiLevel.V2) / "nibp_records/sync"
        return callApiParseBody {
            client.post(url) {
                setBody(request)
                contentType(ContentType.Application.Json)
            }
        }
    }

    /**
     * Delegates to the private sync helper, whose reified T fixes the result type
     * ApiSyncResult<EcgRecordDTO>.
     */
    override suspend fun syncEcgRecords(
        orgId: String,
        request: ApiSyncRequest<EcgRecordDTO>
    ): ApiResult2<ApiSyncResult<EcgRecordDTO>, ApiException> =
        sync(orgUrl(orgId, ApiLevel.V2) / "ecg_records/sync", request)

    override suspend fun syncEcgReports(
        orgId: String,
        request: ApiSyncRequest<EcgReportDTO>
    ): ApiResult2<ApiSyncResult<EcgReportDTO>, ApiException> =
        sync(orgUrl(orgId, ApiLevel.V2) / "ecg_reports/sync", request)

    override suspend fun syncNibpResults(
        orgId: String,
        request: ApiSyncRequest<NibpResultDTO>,
    ): ApiResult2<ApiSyncResult<NibpResultDTO>, ApiException> {
        val url = orgUrl(orgId, ApiLevel.V2) / "nibp_results/sync"

        return callApiParseBody {
            client.post(url) {
                setBody(request)
                contentType(ContentType.Application.Json)
            }
        }
    }

    override suspend fun syncMonitorEvents(
        orgId: String,
        request: ApiSyncRequest<MonitorEventDTO>,
    ): ApiResult2<ApiSyncResult<MonitorEventDTO>, ApiException> {
        val url = orgUrl(orgId, ApiLevel.V2) / "monitor_events/sync"

        return callApiParseBody {
            client.post(url) {
                setBody(request)
                contentType(ContentType.Application.Json)
            }
        }
    }

    override suspend fun syncDrugInfusions(
        orgId: String,
        request: ApiSyncRequest<DrugInfusionDTO>
    ): ApiResult2<ApiSyncResult<DrugInfusionDTO>, ApiException> {
        val url = orgUrl(orgId, ApiLevel.V2) / "drug_infusions/sync"

        return callApiParseBody {
            client.post {
                // takeFrom copies every part of the prepared Url into the request builder, so the
                // call matches the client.post(url) form used above.
                this.url.takeFrom(url)
                setBody<ApiSyncRequest<DrugInfusionDTO>>(request)

                contentType(ContentType.Application.Json)
            }
        }
    }

    override suspend fun retrievePatient(
        orgId: String,
        entityId: String
    ): ApiResult2<PatientDTO, ApiException> {
        val url = orgUrl(orgId, ApiLevel.V2) / "patients/retrieve/${entityId}"

        return callApiParseBody {
            // A GET sends no body, yet it still carries the JSON content type header.
            client.get {
                this.url.takeFrom(url)

                contentType(ContentType.Application.Json)
            }
        }
    }

    override suspend fun retrieveOwner(orgId: String, entityId: String): ApiResult2<OwnerDTO, ApiException> {
        val url =
            orgUrl(
                orgId = orgId,
                apiLevel = ApiLevel.V2
            ) / "owners/retrieve/$entityId"
        // The type parameter of get is inferred from the declared return type, OwnerDTO.
        return get(url)
    }

    override suspend fun retrieveVeterinarian(orgId: String, entityId: String): ApiResult2<VeterinarianDTO, ApiException> {
        val url =
            orgUrl(
                orgId = orgId,
                apiLevel = ApiLevel.V2
            ) / "veterinarians/retrieve/$entityId"
        return get(url)
    }

    override suspend fun retrieveEstablishment(orgId: String, entityId: String): ApiResult2<EstablishmentDTO, ApiException> {
        val url =
            orgUrl(
                orgId = orgId,
                apiLevel = ApiLevel.V2
            ) / "establishments/retrieve/$entityId"
        return get(url)
    }

    // Each retrieve call fetches one synced entity by id from the V2 organisation endpoint.
    override suspend fun retrieveAnestheticRecord(
        orgId: String,
        entityId: String
    ): ApiResult2<AnestheticRecordDTO, ApiException> {
        val url = orgUrl(orgId, ApiLevel.V2) / "anesthetic_records/retrieve/$entityId"
        // Builds the request by hand. HttpStatement.execute() with no block reads the whole
        // response body into memory and releases the connection before returning.
        val call: suspend () -> HttpResponse = {
            val builder = HttpRequestBuilder();
            builder.url.takeFrom(url)
            builder.contentType(ContentType.Application.Json)
            builder.method = HttpMethod.Get
            HttpStatement(builder, client).execute()
        }

        return callApiParseBody(call)
    }

    override suspend fun retrieveNibpRecord(
        orgId: String,
        entityId: String
    ): ApiResult2<NibpRecordDTO, ApiException> {
        val url = orgUrl(orgId, ApiLevel.V2) / "nibp_records/retrieve/$entityId"
        val call: suspend () -> HttpResponse = {
            val builder = HttpRequestBuilder();
            builder.url.takeFrom(url)
            builder.contentType(ContentType.Application.Json)
            builder.method = HttpMethod.Get
            HttpStatement(builder, client).execute()
        }

        return callApiParseBody(call)
    }

    override suspend fun retrieveEcgRecord(
        orgId: String,
        entityId: String
    ): ApiResult2<EcgRecordDTO, ApiException> {
        val url = orgUrl(orgId, ApiLevel.V2) / "ecg_records/retrieve/$entityId"
        val call: suspend () -> HttpResponse = {
            val builder = HttpRequestBuilder();
            builder.url.takeFrom(url)
            builder.contentType(ContentType.Application.Json)
            builder.method = HttpMethod.Get
            HttpStatement(builder, client).execute()
        }

        return callApiParseBody(call)
    }

    /**
     * A one-line form of the same retrieve pattern, using the get helper.
     */
    override suspend fun retrieveEcgReport(orgId: String, entityId: String): ApiResult2<EcgReportDTO, ApiException> {
        return get(orgUrl(orgId, ApiLevel.V2) / "ecg_reports/retrieve/$entityId")
    }

    override suspend fun retrieveNibpResult(orgId: String, entityId: String): ApiResult2<NibpResultDTO, ApiException> {
        return get(orgUrl(orgId, ApiLevel.V2) / "nibp_results/retrieve/$entityId")
    }

    override suspend fun retrieveDrugInfusion(
            orgId: String,
            entityId: String
    ): ApiResult2<DrugInfusionDTO, ApiException> {
        return get(orgUrl(orgId, ApiLevel.V2) / "drug_infusions/retrieve/$entityId")
    }

    override suspend fun retrieveMonitorEvent(orgId: String, entityId: String): ApiResult2<MonitorEventDTO, ApiException> {
        val requestUrl = orgUrl(orgId, ApiLevel.V2) / "monitor_events/retrieve/$entityId"
        return get<MonitorEventDTO>(requestUrl)
    }

    /**
     * Not organisation-scoped: the path is appended directly to the V1 base, under incloud.
     */
    override suspend fun collectExamInfo(recordId: String): ApiResult2<EcgRecordInfoDTO, ApiException> {
        val requestUrl = apiV1Url / "incloud/ecg_record_info/$recordId"
        return get<EcgRecordInfoDTO>(requestUrl)
    }

    /**
     * The token comes back as the response body, decoded as a String.
     */
    override suspend fun chatGetToken(): ApiResult2<String, ApiException> {
        val requestUrl = apiV1Url / "chat/token"
        return get<String>(requestUrl)
    }

	/**
	 * runCatching catches both network errors and the ApiException thrown for a non-success
	 * status. The body is decoded as a map from DbVersionType to version number.
	 */
	override suspend fun getServerStaticDataVersions(): Result<Map<DbVersionType, Int>> = runCatching {
		val response = client.request(apiV1Url / "static_data/db_versions") {
			method = HttpMethod.Post
			contentType(ContentType.Application.Json)
		}
		if (!response.status.isSuccess()) throw ApiException.fromResponse(response)
		response.body()
	}

    // Fetches the drug list; any failure, including a non-success status, ends up in the Result.
    override suspend fun getAllDrugs(): Result<List<Drug>> {
        // This local shadows the apiV1Url property and holds the full drugs endpoint, not the
        // base.
        val apiV1Url = apiV1Url / "static_data/drugs"
        return try {
            val response = client.request(apiV1Url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
            }
            if (!response.status.isSuccess()) {
                throw ApiException.fromResponse(response)
            }

            // Deserialization errors are thrown here as well, and the catch below turns them into
            // a failed Result.
            val localVarResponse = response.body<List<Drug>>()
            Result.success(
                localVarResponse,
            )
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Static-data lists are fetched with POST, not GET, and carry no body.
     */
    override suspend fun getAllDrugClassifications(): Result<List<Drug.Classification>> = runCatching {
        val url = apiV1Url / "static_data/drugs_classifications"
        val response: HttpResponse = client.post {
            this.url.takeFrom(url)
            contentType(ContentType.Application.Json)
        }

        // Non-2xx responses are turned into an ApiException built from the response
        if (!response.status.isSuccess()) {
            throw ApiException.fromResponse(response)
        }

        response.body<List<Drug.Classification>>()
    }

    // Non-success responses are turned into an ApiException; every failure ends up in the Result.
    override suspend fun getAllDrugCombinations(): Result<List<DrugCombination>> = runCatching {
        // Same pattern as getAllSpecies and getAllBreeds: a POST, a status check, then decoding
        // the body as a list.
        val url = apiV1Url / "static_data/drugs_combinations"

        val response = client.post(url) {
            contentType(ContentType.Application.Json)
        }
        if (!response.status.isSuccess()) throw ApiException.fromResponse(response)
        response.body<List<DrugCombination>>()
    }

    /**
     * The list type of body() is inferred from the declared return type.
     */
    override suspend fun getAllSpecies(): Result<List<Species>> = kotlin.runCatching {
        val url = apiV1Url / "static_data/species"
        val response = client.post(url) {
            contentType(ContentType.Application.Json)
        }
        if (!response.status.isSuccess()) throw ApiException.fromResponse(response)
        response.body()
    }

    override suspend fun getAllBreeds(): Result<List<Breed>> = runCatching {
        val response = client.post(apiV1Url / "static_data/breeds") {
            contentType(ContentType.Application.Json)
        }
        // Non-success responses are turned into an ApiException
        if (!response.status.isSuccess()) {
            throw ApiException.fromResponse(response)
        }
        response.body<List<Breed>>()
    }

    /**
     * The Uuid overload of orgUrl defaults to V1, so the path is
     * api/v1/orgs/{orgId}/storage/upload_image. The part's content type comes from the image
     * extension.
     */
    override fun uploadImage(
        orgId: Uuid,
        source: Source,
        imageExtension: SupportedImageExtension,
        size: Long?,
        md5: ByteString,
    ): Flow<UploadProgress> = uploadFileUsingMultiPartFormData(
        url = orgUrl(orgId) / "storage/upload_image",
        size = size,
        source = source,
        md5 = md5,
        contentType = imageExtension.contentType
    )

    /**
     * Telemedicine uploads go under the center's V1 URL instead of an organisation URL.
     */
    override fun uploadTelemedicineImage(centerId: Uuid, source: Source, imageExtension: SupportedImageExtension, size: Long?, md5: ByteString): Flow<UploadProgress> =
        uploadFileUsingMultiPartFormData(
            url = telemedicineUrl(centerId) / "storage/upload_image",
            size = size,
            source = source,
            md5 = md5,
            contentType = imageExtension.contentType
        )

    /**
     * Record data is sent as an opaque octet stream under the record's storage path.
     */
    override fun uploadRecordData(
        orgId: Uuid,
        recordId: Uuid,
        source: Source,
        size: Long?,
        md5: ByteString,
    ): Flow<UploadProgress> = uploadFileUsingMultiPartFormData(
        url = orgUrl(orgId) / "storage/records/$recordId/upload_data",
        size = size,
        source = source,
        md5 = md5,
        contentType = ContentType.Application.OctetStream
    )

    /**
     * For example, the path becomes
     * orgs/{orgId}/storage/records/{recordId}/ecg_reports/{reportId}/upload_analysis under the V1
     * base.
     */
    override fun uploadOrgEcgAnalysis(orgId: Uuid, recordId: Uuid, reportId: Uuid, source: Source, size: Long?, md5: ByteString): Flow<UploadProgress> = uploadFileUsingMultiPartFormData(
        url = orgUrl(orgId) / "${ecgReportPath(recordId, reportId)}/upload_analysis",
        size = size,
        source = source,
        md5 = md5,
        contentType = ContentType.Application.Json
    )

    override fun uploadOrgEcgReportPdf(orgId: Uuid, recordId: Uuid, reportId: Uuid, source: Source, size: Long?, md5: ByteString): Flow<UploadProgress> = uploadFileUsingMultiPartFormData(
        url = orgUrl(orgId) / "${ecgReportPath(recordId, reportId)}/upload_pdf",
        size = size,
        source = source,
        md5 = md5,
        contentType = ContentType.Application.Pdf
    )

    /**
     * The String overload of orgUrl defaults to V1 here, unlike the V2 sync calls. Values in the
     * map may be null.
     */
    override suspend fun loadAllOrgConfigurations(orgId: String): ApiResult2<Map<OrgConfiguration, String?>, ApiException> {
        val url = orgUrl(orgId) / "config"
        return callApiParseResponse(
            {
                // The labeled return exits only the lambda and hands the executed response to
                // callApiParseResponse.
                return@callApiParseResponse HttpRequestBuilder()
                    .apply {
                        this.url.takeFrom(url)
                        contentType(ContentType.Application.Json)
                        method = HttpMethod.Get
                    }
                    .let {
                        HttpStatement(it, client)
                    }
                    .execute()
            },
            { it.body<Map<OrgConfiguration, String?>>() },
            { it.body<ApiException>() },
        )
    }

    /**
     * Builds the same report path as the org variant, but joins it with string concatenation
     * before applying div.
     */
    override fun uploadTelemedicineEcgAnalysis(
        centerId: Uuid,
        recordId: Uuid,
        reportId: Uuid,
        source: Source,
        size: Long?,
        md5: ByteString,
    ): Flow<UploadProgress> = uploadFileUsingMultiPartFormData(
        url = telemedicineUrl(centerId) / (ecgReportPath(recordId, reportId) + "/upload_analysis"),
        size = size,
        source = source,
        md5 = md5,
        contentType = ContentType.Application.Json,
    )

    override fun uploadTelemedicineEcgReportPdf(
        centerId: Uuid,
        recordId: Uuid,
        reportId: Uuid,
        source: Source,
        size: Long?,
        md5: ByteString,
    ): Flow<UploadProgress> = uploadFileUsingMultiPartFormData(
        url = telemedicineUrl(centerId) / (ecgReportPath(recordId, reportId) + "/upload_pdf"),
        size = size,
        source = source,
        md5 = md5,
        contentType = ContentType.Application.Pdf,
    )

    /**
     * userId is inserted into the path as given, with no escaping in this method.
     */
    override fun uploadPhraseBankFile(
        userId: String,
        source: Source,
        size: Long?,
        md5: ByteString,
    ): Flow<UploadProgress> = uploadFileUsingMultiPartFormData(
        url = apiV1Url / ("users/" + userId + "/storage/upload_phrases"),
        size = size,
        source = source,
        md5 = md5,
        contentType = ContentType.Application.Json,
    )

    // Posts the file as multipart form data, emitting progress events and
    // reporting completion or failure.
    private fun uploadFileUsingMultiPartFormData(
        url: Url,
        size: Long?,
        source: Source,
        md5: ByteString,
        contentType: ContentType,
    ): Flow<UploadProgress> = channelFlow {
        // Emitted before any work, so collectors see NotStarted even if building the request fails
        // right away.
        send(UploadProgress.NotStarted)

        try {
            // The form holds a single part with key "data", which carries the file bytes.
            val formData: List<PartData> = formData {

                append(
                    key = "data",
                    value = InputProvider(size) { source.asKotlinxIoRawSource().buffered() },
                    headers = HeadersBuilder().apply {
                        // The MD5 digest travels as a hex string in the part's ETag header.
                        append(HttpHeaders.ETag, md5.hex())
                        append(HttpHeaders.ContentDisposition, "filename=data")
                        append(HttpHeaders.ContentType, contentType.toString())
                    }.build()
                )
            }

            val request = HttpRequestBuilder().apply {
                this.method = HttpMethod.Post
                setBody(MultiPartFormDataContent(formData))

                url(url.toString())
                // Ktor calls this with cumulative byte counts. send suspends until the channelFlow
                // collector accepts each event.
                onUpload { bytesSentTotal, contentLength ->
                    logger.d { "uploaded $bytesSentTotal of $contentLength" }
                    send(UploadProgress.Uploading(bytesSentTotal, contentLength))
                }
            }
            // execute() without a block downloads the full response before the status is checked.
            val response: HttpResponse = HttpStatement(request, client).execute()

            when {
                // Any status below 300 counts as success. Because configureClient turns off
                // redirects, a 3xx reaches the else branch instead of being followed.
                response.status.value < 300 -> {
                    // The destructured url shadows the parameter; it is the value returned in the
                    // response body.
                    val (url, version, hash) = response.body<UploadDataResponse>()
                    logger.d { "completed" }
                    send(UploadProgress.Completed(url, version, hash))
                }

                else -> {
                    // The error body is decoded as an ApiException and thrown. If decoding fails,
                    // that decoding exception reaches the catch instead.
                    throw response.body<ApiException>()
                }
            }
        } catch (ex: Exception) {
            // The failure becomes an event and the flow then ends normally, so collectors do not
            // receive an exception from the flow itself.
            send(UploadProgress.Failed(ex))
        }
    }

    /**
     * The Uuid overload, used by the upload calls. With the default V1 level it yields
     * api/v1/orgs/{uuid}.
     */
    @OptIn(ExperimentalUuidApi::class)
    fun orgUrl(
        orgId: Uuid,
        apiLevel: ApiLevel = ApiLevel.V1,
    ) = apiUrl(apiLevel) / "orgs/$orgId"

    /**
     * Sync JSON data with the cloud
     *
     * @param request data to upload to the cloud
     */
    private suspend inline fun <reified T> sync(
        url: Url,
        request: ApiSyncRequest<T>,
    ): ApiResult2<ApiSyncResult<T>, ApiException> {
        // Being inline with a reified T lets callApiParseBody resolve the serializer for
        // ApiSyncResult<T> at each call site.
        val call =
            suspend {
                client.request {
                    method = HttpMethod.Post
                    this.url.takeFrom(url)
                    setBody(request)
                    contentType(ContentType.Application.Json)
                    this.method = HttpMethod.Post
                }
            }

        return callApiParseBody(call)
    }

    // Posts as JSON; a non-success status becomes an ApiException inside the Result.
    private suspend inline fun <reified T> post(
        url: Url,
        crossinline op: HttpRequestBuilder.() -> Unit = {},
    ): Result<T> {
        // op runs after the URL is set and before the content type is set. Ktor's contentType
        // replaces the header, so a content type set inside op is overwritten with JSON.
        val call =
            suspend {
                client.request {
                    method = HttpMethod.Post
                    this.url.takeFrom(url)
                    op()
                    contentType(ContentType.Application.Json)
                    this.method = HttpMethod.Post
                }
            }

        // Network errors, the ApiException for a non-success status, and decoding errors all end
        // up as a failed Result.
        return runCatching {
            val response = call()
            if (response.status.isSuccess()) {
                response.body<T>()
            } else {
                throw ApiException.fromResponse(response)
            }
        }
    }

    private suspend inline fun <reified T : Any> get(
        url: Url,
        crossinline op: HttpRequestBuilder.() -> Unit = {},
    ): ApiResult2<T, ApiException> {
        // Unlike the hand-built retrieve requests, this GET sets no content type unless op adds
        // one.
        val call = suspend { client.get(url) { op() } }

        return callApiParseBody(call)
    }

    /**
     * The String overload, used by the sync and retrieve calls. For orgId "42" with V2 it appends
     * "orgs/42" to the api/v2 base.
     */
    fun orgUrl(
        orgId: String,
        apiLevel: ApiLevel = ApiLevel.V1,
    ): Url = apiUrl(apiLevel) / ("orgs/$orgId")

    /**
     * Always under the V1 base, whatever level the caller uses elsewhere.
     */
    fun telemedicineUrl(centerId: Uuid): Url = apiUrl(ApiLevel.V1) / ("telemedicine_centers/$centerId")

    /**
     * Returns a relative path with no leading slash, so callers append it to an org or
     * telemedicine URL.
     */
    @OptIn(ExperimentalUuidApi::class)
    private fun ecgReportPath(
        recordId: Uuid,
        reportId: Uuid,
    ) = "storage/records/$recordId/ecg_reports/$reportId"

    /**
     * Runs once, when the configured client is derived in the client property initializer. Each
     * timeout is 30,000 ms: for the whole request, for connecting, and for socket inactivity.
     */
    private fun configureClient(config: HttpClientConfig<*>) =
        config.apply {
            followRedirects = false
            install(HttpTimeout) {
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 30_000
                socketTimeoutMillis = 30_000
            }
            install(ContentNegotiation) {
                // JSON negotiation is what makes the setBody and body<T>() calls throughout this
                // class serialize and deserialize.
                kotlinxSerializationJson()
            }

            installDefaultPlugins("Application-API")

            // Bearer tokens are loaded and refreshed through the token refresher
            install(Auth) {
                // refreshTokens passes the provider's refresh parameters (its receiver) on to
                // refreshTokens. loadTokens supplies the current token on first use and again
                // after clearToken.
                bearer {
                    refreshTokens { refreshTokens(this) }
                    loadTokens { loadCurrentToken() }
                }
            }
        }
}
