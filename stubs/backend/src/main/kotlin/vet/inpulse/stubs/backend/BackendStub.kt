/*
 * Stand-in for the program's backend, which cannot be reached here: the OIDC sign-in service
 * (login page, PKCE, signed tokens, refresh, sign-out), the incloud API, datasync (record sync,
 * organisation config, static data, uploads), object storage, the notifier and analytics. One
 * Ktor server on 127.0.0.1 serves each base under its own path prefix and keeps real state (seeded
 * from seed.json, optionally kept in a JSON file). The program is pointed at it through its own
 * ~/.inpulse-app.json ("backendConfig"), which the server prints when it starts.
 *
 * Arguments: --port N (default 8480, 0 = any free port), --state FILE (keep the state there),
 * --seed FILE (another seed than the bundled one), --access-token-ttl SECONDS (default 300).
 */
package vet.inpulse.stubs.backend

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

const val REALM_PATH = "/auth/realms/inpulse"

class BackendStubConfig(
    val port: Int = 8480,
    val stateFile: Path? = null,
    val seed: () -> State = Store::defaultSeed,
    val accessTokenTtlSeconds: Long = 300,
    val refreshTokenTtlSeconds: Long = 30L * 24 * 3600,
    /** Spend a refresh token on use (strict rotation); off, as servers have it by default, it stays good until it expires. */
    val revokeRefreshTokens: Boolean = false,
    val clock: () -> Long = System::currentTimeMillis,
)

/** What the route files share: state, token signer, addresses and clock. */
class Backend(val config: BackendStubConfig, val baseUrl: String) {
    val store = Store(config.stateFile, config.seed)
    val tokens = Tokens(store.write { s -> s.signingKey ?: Tokens.newPrivateKey().also { s.signingKey = it } })
    val issuer = baseUrl + REALM_PATH
    val storageUrl = "$baseUrl/storage"
    /** Id of the newest notifier frame, watched by the open event streams. */
    val lastFrameId = MutableStateFlow(store.read { it.lastFrameId })

    init {
        // Files published to every client (bundled under /storage), added once so that their
        // Last-Modified stays the same across restarts with a state file.
        publishedFiles.forEach { key -> store.write { s -> s.objects.getOrPut(key) { bundledObject(key, now()) } } }
    }

    fun now(): Long = config.clock()

    /** The "backendConfig" of the program's LocalConfig (~/.inpulse-app.json) for this server. */
    fun backendConfigJson(): JsonElement = buildJsonObject {
        put("domain", "127.0.0.1")
        put("scheme", "http")
        put("incloudApiUrl", "$baseUrl/incloud/")
        put("datasyncApiUrl", "$baseUrl/datasync/")
        put("pdfGeneratorApiUrl", "$baseUrl/datasync/api/pdf/")
        put("objectStorageUrl", storageUrl)
        put("analyticsBaseUrl", "$baseUrl/analytics/v1/")
        put("reportBuilderUrl", "$baseUrl/reportbuilder/")
        put("ecgReportBuilderUrl", "$baseUrl/reportbuilder/")
        put("authIssuer", issuer)
        put("notifierBaseUrl", "$baseUrl/notifier")
        put("chatApiUrl", "$baseUrl/chat")
    }
}

class RunningBackendStub(val backend: Backend, private val server: EmbeddedServer<*, *>) {
    val port: Int get() = backend.baseUrl.substringAfterLast(':').toInt()
    val baseUrl: String get() = backend.baseUrl

    /** A whole LocalConfig file pointing the program at this server. */
    fun localConfigJson(): String = buildJsonObject { put("backendConfig", backend.backendConfigJson()) }.toString()

    fun stop() = server.stop(100, 1000)
}

/** Starts the server on 127.0.0.1 (config.port 0 picks a free port) and returns once it listens. */
fun startBackendStub(config: BackendStubConfig = BackendStubConfig()): RunningBackendStub {
    lateinit var backend: Backend
    val server = embeddedServer(CIO, host = "127.0.0.1", port = config.port, module = { backendModule { backend } })
    server.start(wait = false)
    val port = runBlocking { server.engine.resolvedConnectors().first().port }
    backend = Backend(config, "http://127.0.0.1:$port")
    return RunningBackendStub(backend, server)
}

fun Application.backendModule(backend: () -> Backend) {
    routing {
        get("/") {
            val b = backend()
            call.respondText(
                "Backend stand-in. Put this in ~/.inpulse-app.json:\n" +
                    buildJsonObject { put("backendConfig", b.backendConfigJson()) } + "\n"
            )
        }
        authRoutes(backend)
        incloudRoutes(backend)
        reportRequestRoutes(backend)
        chatRoutes(backend)
        centerAdminRoutes(backend)
        orgAdminRoutes(backend)
        orgCreationRoutes(backend)
        reviewRoutes(backend)
        dataSyncRoutes(backend)
        storageRoutes(backend)
        notifierRoutes(backend)
        analyticsRoutes(backend)
    }
}

suspend fun ApplicationCall.respondJson(element: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(element.toString(), ContentType.Application.Json, status)

/** Error body in the shape of the program's ErrorResponse (statusCode, timestamp, message). */
suspend fun ApplicationCall.respondError(status: HttpStatusCode, message: String) =
    respondJson(buildJsonObject {
        put("statusCode", status.value)
        put("timestamp", System.currentTimeMillis())
        put("message", message)
    }, status)

/**
 * The signed-in user of a request with a valid bearer access token of a live session; otherwise
 * answers 401 (with WWW-Authenticate, so the client refreshes its token) and returns null.
 */
suspend fun ApplicationCall.bearerUser(backend: Backend): User? {
    val token = request.header(HttpHeaders.Authorization)?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
    val claims = token?.let { backend.tokens.verify(it, backend.now()) }
    val user = claims?.takeIf { it.string("typ") == "Bearer" }?.let { c ->
        backend.store.read { s -> s.sessions[c.string("sid")]?.takeIf { it.userId == c.string("sub") }?.let { s.user(it.userId) } }
    }
    if (user == null) {
        response.header(HttpHeaders.WWWAuthenticate, "Bearer realm=\"inpulse\", error=\"invalid_token\"")
        respondError(HttpStatusCode.Unauthorized, "Missing, invalid or expired access token")
    }
    return user
}

fun main(args: Array<String>) {
    fun arg(name: String): String? = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val seedFile = arg("--seed")?.let { Paths.get(it) }
    val running = startBackendStub(
        BackendStubConfig(
            port = arg("--port")?.toInt() ?: 8480,
            stateFile = arg("--state")?.let { Paths.get(it) },
            seed = seedFile?.let { f -> { Store.seedFrom(f.toFile().readText()) } } ?: Store::defaultSeed,
            accessTokenTtlSeconds = arg("--access-token-ttl")?.toLong() ?: 300,
        )
    )
    println("Backend stand-in listening on ${running.baseUrl}")
    println("LocalConfig for ~/.inpulse-app.json:")
    println(running.localConfigJson())
    Runtime.getRuntime().addShutdownHook(Thread { running.stop() })
    Thread.currentThread().join()
}
