/*
 * Joins the file-upload and entity-sync contracts into one API, and adds token clearing and a
 * suspending fetch of a chat token.
 */
package vet.inpulse.core.client.apis.datasync

import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.shared.cloud.ApiException

interface DataSyncApi : DataFileUploaderApi, EntitiesSynchronizerApi {

    fun clearToken()

    suspend fun chatGetToken(): ApiResult2<String, ApiException>
}
