package vet.inpulse.app.chat

import androidx.datastore.core.DataStore
import io.ktor.client.HttpClient
import kotlinx.coroutines.runBlocking
import org.koin.core.module.Module
import org.koin.dsl.module
import vet.inpulse.chat.client.StreamChatClient
import vet.inpulse.chat.client.StreamChatClientImpl
import vet.inpulse.core.client.apis.datasync.DataSyncApi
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
            userId = userId,
            httpClient = get<HttpClient>(),
            tokenProvider = DataSyncChatTokenProvider(get<DataSyncApi>()),
            apiKey = "YOUR_STREAM_API_KEY",
        )
    }
}
