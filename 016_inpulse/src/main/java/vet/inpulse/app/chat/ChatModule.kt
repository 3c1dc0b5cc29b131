package vet.inpulse.app.chat

import androidx.datastore.core.DataStore
import io.ktor.client.HttpClient
import io.ktor.http.Url
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking
import org.koin.core.module.Module
import org.koin.dsl.module
import vet.inpulse.chat.client.StreamChatClient
import vet.inpulse.app.BackendConfig
import vet.inpulse.chat.client.StreamChatClientImpl
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LoggerModule

val chatLogModule: LoggerModule = InpulseLogger.register("Chat")

/**
 * Chat DI — a singleton [StreamChatClient] whose tokens come from a
 * [DataSyncChatTokenProvider] backed by [DataSyncApi]. The stored user id is
 * read synchronously when the client is first created.
 */
fun chatKoinModules(): Module = module {
    // The HttpClient and DataSyncApi must already be defined in Koin, or creating this client
    // fails.
    single<StreamChatClient> {
        val dataStore = get<DataStore<*>>()
        // This blocks the resolving thread until the user id is read. It runs once, because the
        // definition is a single.
        val userId = runBlocking { readUserId(dataStore) }
        StreamChatClientImpl(
            myselfId = userId,
            httpClient = get<HttpClient>(),
            tokenProvider = DataSyncChatTokenProvider(get<DataSyncApi>()),
            apiKey = "YOUR_STREAM_API_KEY",
            rootUrl = Url(get<BackendConfig>().chatApiUrl),
        )
    }
}

/**
 * The id of the user kept signed in by the authentication store. Fails when nobody is signed in,
 * so the chat client must be resolved only after login.
 */
private suspend fun readUserId(dataStore: DataStore<*>): String {
    val data = dataStore.data.firstOrNull()
    return (data as? Authentication.Valid)?.id
        ?: throw IllegalStateException("User ID not found in authentication data")
}
