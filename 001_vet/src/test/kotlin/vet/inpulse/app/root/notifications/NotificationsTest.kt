/*
 * Checks the path a notification takes from the backend stub's notifier to RootViewModel. After
 * sign-in, the test posts a notification to the notifier endpoint, using the user's own token and
 * naming that user as recipient. The view model's list and unseen count must then follow. The
 * drawer's subscriptions run on Default while the test waits. markAllNotificationsAsRead and
 * clearNotifications are then checked in turn, each awaited before the next call.
 */
package vet.inpulse.app.root.notifications

import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.core.client.apis.AccessTokenRefresher
import vet.inpulse.core.models.cloud.auth.Authentication

/**
 * After sign-in the program follows the notifier's event stream on its own; a notification sent
 * to the user shows in the drawer's bell (RootViewModel), is marked read and cleared there.
 */
class NotificationsTest {

    /**
     * use closes the environment when the body ends, whether the test passes or fails.
     */
    @Test
    fun aNotificationForTheUserReachesTheBellIsMarkedReadAndCleared() = AppTestEnvironment().use { env ->
        env.signInToClinic()
        val root = env.koin.get<RootViewModel>()
        val user = env.koin.get<AuthenticationManager>().currentAuthentication.value as Authentication.Valid
        runBlocking {
            // The drawer keeps these flows subscribed while it is shown.
            val drawer = launch(Dispatchers.Default) {
                launch { root.notificationList.collect { } }
                launch { root.unseenNotificationCount.collect { } }
            }
            HttpClient().use { client ->
                client.post("${env.backend.baseUrl}/notifier/notifications") {
                    // The signed-in user's current token; !! fails the test if no token is held.
                    bearerAuth(env.koin.get<AccessTokenRefresher>().currentTokenOrNull()!!.token)
                    contentType(ContentType.Application.Json)
                    // The recipient is the signed-in user's id, and the pt title is what the list
                    // is checked for.
                    setBody("""{"recipients":["${user.id}"],"defaultLocale":"pt","translations":{"pt":{"title":"Laudo pronto","body":"O laudo do Rex está pronto."}}}""")
                }
            }

            val shown = withTimeout(20_000) { root.notificationList.first { it.isNotEmpty() } }
            // single requires exactly one notification in the list.
            assertEquals("Laudo pronto", shown.single().translations["pt"]?.title)
            withTimeout(20_000) { root.unseenNotificationCount.first { it == 1 } }

            root.markAllNotificationsAsRead()
            // The count must reach zero before clear is called; clearing must then empty the list.
            withTimeout(20_000) { root.unseenNotificationCount.first { it == 0 } }
            root.clearNotifications()
            withTimeout(20_000) { root.notificationList.first { it.isEmpty() } }
            // Cancelled before runBlocking can return, since its endless collectors would
            // otherwise keep it waiting.
            drawer.cancel()
        }
    }
}
