/*
 * Fetches chat tokens from the data sync API and keeps the last successful one for synchronous
 * reads.
 */
package vet.inpulse.app.chat

import vet.inpulse.chat.api.token.ChatTokenProvider
import vet.inpulse.core.client.apis.datasync.DataSyncApi

class DataSyncChatTokenProvider(private val dataSyncApi: DataSyncApi) : ChatTokenProvider {
    var currentToken: String? = null

    override suspend fun newToken(): String =
        dataSyncApi.chatGetToken()
            .onSuccess {
                currentToken = it
            }
            .getOrThrow()

    /**
     * Returns null until newToken has succeeded at least once.
     */
    override fun loadToken(): String? =
        currentToken
}
