/*
 * Builds the Koin module that provides a single chat client, tied to the signed-in user's id taken
 * from stored authentication.
 */
package vet.inpulse.app.chat

import androidx.datastore.core.DataStore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.firstOrNull
import org.koin.core.module.Module
import org.koin.dsl.module
import vet.inpulse.chat.client.StreamChatClient
import vet.inpulse.chat.client.StreamChatClientImpl
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LoggerModule

val chatLogModule: LoggerModule = InpulseLogger.register("Chat")

fun chatKoinModules(): Module {
    return module {
        single<StreamChatClient> {
            val dataStore = get<DataStore<Authentication>>()

            // Blocks until the first stored authentication value arrives. An empty store or a
            // value that is not Valid throws, so resolving the client fails when no user is signed
            // in.
            val userId = runBlocking {
                val data = dataStore.data.firstOrNull()
                (data as? Authentication.Valid)?.id ?: throw IllegalStateException("User ID not found in authentication data")
            }

            // The token provider gets its DataSyncApi from Koin.
            StreamChatClientImpl(
                userId = userId,
                apiKey = "YOUR_STREAM_API_KEY",
                httpClient = get(),
                tokenProvider = DataSyncChatTokenProvider(get())
            )
        }
    }
}
