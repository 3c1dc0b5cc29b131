package vet.inpulse.app.testing

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.Url
import io.ktor.http.parameters
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okio.Path
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.stubs.backend.REALM_PATH

/**
 * The program's ResourceOpener in tests: the "browser" that the sign-in and sign-out open. On the
 * backend stand-in's login form it signs in as [user]/[password] or, with [action] "cancel",
 * cancels; then it follows the redirects that stay on 127.0.0.1 (the program's loopback callback).
 * A refused password leaves it on the form again, as a person would be; [pages] keeps every page
 * it ended on.
 */
class StandInBrowser : ResourceOpener, AutoCloseable {
    /**
     * Tests set these while visits read them on IO threads.
     */
    @Volatile var user = "vet@example.com"
    @Volatile var password = "inpulse"
    @Volatile var action = "login"
    /**
     * Written from IO coroutines and read by the test thread.
     */
    val opened = CopyOnWriteArrayList<String>()
    val pages = CopyOnWriteArrayList<String>()

    /**
     * Redirects are followed by hand, so follow can stop at the first one that leaves 127.0.0.1.
     */
    private val client = HttpClient(OkHttp) { followRedirects = false }
    /**
     * SupervisorJob keeps one failed visit from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override suspend fun openFile(path: Path) {
        opened += path.toString()
    }

    override fun openUrl(url: String): Result<Unit> {
        opened += url
        // Returns at once while the visit runs in the background; callers wait on program state,
        // not on this call.
        scope.launch { visit(url) }
        return Result.success(Unit)
    }

    private suspend fun visit(url: String) {
        val answer = follow(client.get(url))
        // Null means a redirect left the loopback host, and then no page is recorded.
        val page = answer?.bodyAsText() ?: return
        // A page without the "request" field is not the login form; it is kept as the final page.
        val request = Regex("""name="request" value="([^"]+)"""").find(page)?.groupValues?.get(1)
            ?: return run { pages += page }
        // The form goes back to the same scheme, host and port the URL was opened on.
        val origin = Url(url).let { "${it.protocol.name}://${it.host}:${it.port}" }
        val submitted = client.submitForm(
            "$origin$REALM_PATH/login-actions/authenticate",
            parameters {
                append("request", request)
                append("username", user)
                append("password", password)
                append("action", action)
            },
        )
        follow(submitted)?.let { pages += it.bodyAsText() }
    }

    /** Follows redirects on 127.0.0.1; returns the last answer there, or null when it leaves. */
    private suspend fun follow(first: HttpResponse): HttpResponse? {
        var response = first
        while (response.status.value in 300..399) {
            // A 3xx without a Location header ends the visit like a redirect that leaves the host.
            val location = response.headers[HttpHeaders.Location] ?: return null
            if (Url(location).host != "127.0.0.1") return null
            response = client.get(location)
        }
        return response
    }

    override fun close() {
        // The scope is cancelled before the client closes, so running visits stop first.
        scope.cancel()
        client.close()
    }
}
