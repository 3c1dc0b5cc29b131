package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.InputProvider
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.content.PartData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.io.buffered
import kotlinx.io.okio.asKotlinxIoRawSource
import okio.ByteString
import okio.Source
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.cloud.UploadDataResponse

class DataSyncApiKtor(
) : DataSyncApi {

    // Posts the file as multipart form data, emitting progress events and
    // reporting completion or failure.
    private fun uploadFileUsingMultiPartFormData(
        url: Url,
        size: Long?,
        source: Source,
        md5: ByteString,
        contentType: ContentType,
    ): Flow<UploadProgress> = channelFlow {
        // Always the first emission, sent before the form is built, so collectors see it even when
        // building or sending fails.
        send(UploadProgress.NotStarted)

        try {
            val formData: List<PartData> = formData {

                // A null size leaves the part length unknown to the client.
                append(
                    key = "data",
                    value = InputProvider(size) { source.asKotlinxIoRawSource().buffered() },
                    headers = HeadersBuilder().apply {
                        // The MD5 digest travels as lowercase hex in the part's ETag header.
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
                onUpload { bytesSentTotal, contentLength ->
                    logger.d { "uploaded $bytesSentTotal of $contentLength" }
                    send(UploadProgress.InProgress(bytesSentTotal, contentLength))
                }
            }
            val response: HttpResponse = HttpStatement(request, client).execute()

            when {
                // Only statuses below 300 count as success; redirects and errors go to the else
                // branch.
                response.status.value < 300 -> {
                    // This url shadows the parameter and holds the location returned by the
                    // server.
                    val (url, version, hash) = response.body<UploadDataResponse>()
                    logger.d { "completed" }
                    send(UploadProgress.Completed(url, version, hash))
                }

                else -> {
                    // A non-success body is parsed as ApiException and thrown, so the catch below
                    // turns it into a Failed event.
                    throw response.body<ApiException>()
                }
            }
        } catch (ex: Exception) {
            send(UploadProgress.Failed(ex))
        }
    }
}
