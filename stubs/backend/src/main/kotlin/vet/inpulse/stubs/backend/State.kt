package vet.inpulse.stubs.backend

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** A person who can sign in; the seed gives the password in plain text (this is a stand-in). */
@Serializable
data class User(
    val id: String,
    val email: String,
    val name: String,
    val password: String,
    val picture: String? = null,
)

/** One access of a user to an organisation or a telemedicine center; role is owner, admin or user. */
@Serializable
data class Member(val userId: String, val role: String)

@Serializable
data class Organization(
    val id: String,
    val name: String,
    val imageUrl: String? = null,
    val members: MutableList<Member> = mutableListOf(),
    /** OrgConfiguration name -> value, as GET .../config hands it out. */
    val config: MutableMap<String, String> = mutableMapOf(),
    /** The telemedicine centers the organisation is linked to (it may ask them for reports). */
    val telemedicineCenterIds: MutableList<String> = mutableListOf(),
)

@Serializable
data class TelemedicineCenter(
    val id: String,
    val name: String,
    val imageUrl: String? = null,
    val hasPremiumPrivileges: Boolean = false,
    val members: MutableList<Member> = mutableListOf(),
    /** The code a clinic links itself to the center with. */
    val referralCode: String? = null,
)

/** Species, breeds and drugs the program downloads when the server's version of a table is newer. */
@Serializable
data class StaticData(
    val versions: Map<String, Int> = emptyMap(),
    val species: JsonArray = JsonArray(emptyList()),
    val breeds: JsonArray = JsonArray(emptyList()),
    val drugs: JsonArray = JsonArray(emptyList()),
    val drugsClassifications: JsonArray = JsonArray(emptyList()),
    val drugsCombinations: JsonArray = JsonArray(emptyList()),
)

/** A sign-in session (the OIDC "sid"); signing out ends it together with its refresh tokens. */
@Serializable
data class Session(val id: String, val userId: String, val clientId: String, val scope: String, val createdAt: Long)

@Serializable
data class RefreshGrant(val sessionId: String, val expiresAt: Long)

/** A file in object storage: bytes in base64, MD5 in hex (served as ETag). */
@Serializable
data class StoredObject(val data: String, val md5: String, val contentType: String, val lastModified: Long)

@Serializable
data class DeviceToken(val userId: String, val locale: String? = null, val registeredAt: Long)

/** A notifier frame: a notification (event null) or a retraction; recipients null means everyone. */
@Serializable
data class NotificationFrame(val id: Long, val recipients: List<String>?, val event: String?, val data: JsonObject)

@Serializable
class State(
    val users: MutableList<User> = mutableListOf(),
    val organizations: MutableList<Organization> = mutableListOf(),
    val telemedicineCenters: MutableList<TelemedicineCenter> = mutableListOf(),
    val staticData: StaticData = StaticData(),
    /** Synced records per "orgId/entity" table, by id, as the client sent them plus serverSyncTime. */
    val records: MutableMap<String, MutableMap<String, JsonObject>> = mutableMapOf(),
    /** Remote report requests (IncloudTelemedicineReportRequestDTO objects). */
    val reportRequests: MutableList<JsonObject> = mutableListOf(),
    val objects: MutableMap<String, StoredObject> = mutableMapOf(),
    val sessions: MutableMap<String, Session> = mutableMapOf(),
    val refreshTokens: MutableMap<String, RefreshGrant> = mutableMapOf(),
    val devices: MutableMap<String, DeviceToken> = mutableMapOf(),
    val notifications: MutableList<NotificationFrame> = mutableListOf(),
    val analyticsEvents: MutableList<JsonObject> = mutableListOf(),
    /** Chat channels by cid ("type:id") and the chat names/images users set (ChatRoutes). */
    val chatChannels: MutableMap<String, ChatChannel> = mutableMapOf(),
    val chatProfiles: MutableMap<String, MutableMap<String, String>> = mutableMapOf(),
    /** Pending invitations to join a telemedicine center (CenterAdminRoutes). */
    val centerInvites: MutableList<CenterInvite> = mutableListOf(),
    /** Pending invitations to join a clinic, and the addresses each clinic's reports are e-mailed to (OrgAdminRoutes). */
    val orgInvites: MutableList<OrgInvite> = mutableListOf(),
    val reportEmails: MutableMap<String, MutableList<String>> = mutableMapOf(),
    /** Device serial number -> the clinic created with it (OrgCreationRoutes). */
    val deviceSerials: MutableMap<String, String> = mutableMapOf(),
    /** The monthly reviews made so far (ReviewRoutes). */
    val reviews: MutableList<Review> = mutableListOf(),
    var lastSyncTime: Long = 0,
    var lastFrameId: Long = 0,
    /** PKCS#8 RSA private key (base64) that signs the tokens; made on first start. */
    var signingKey: String? = null,
) {
    fun user(id: String): User? = users.firstOrNull { it.id == id }

    fun organizationsOf(userId: String): List<Pair<Organization, Member>> =
        organizations.mapNotNull { org -> org.members.firstOrNull { it.userId == userId }?.let { org to it } }

    fun centersOf(userId: String): List<Pair<TelemedicineCenter, Member>> =
        telemedicineCenters.mapNotNull { c -> c.members.firstOrNull { it.userId == userId }?.let { c to it } }
}

val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * The server's state behind one lock. With a file, the state is read from it at start (the seed is
 * only used when the file does not exist yet) and written back after every change.
 */
class Store(private val file: Path?, seed: () -> State) {
    private val lock = Any()
    private val state: State =
        if (file != null && Files.exists(file)) json.decodeFromString(State.serializer(), Files.readString(file)) else seed()

    fun <T> read(block: (State) -> T): T = synchronized(lock) { block(state) }

    fun <T> write(block: (State) -> T): T = synchronized(lock) {
        try {
            block(state)
        } finally {
            save()
        }
    }

    private fun save() {
        val target = file ?: return
        target.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        val tmp = target.resolveSibling(target.fileName.toString() + ".tmp")
        Files.writeString(tmp, json.encodeToString(State.serializer(), state))
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    companion object {
        fun seedFrom(text: String): State = json.decodeFromString(State.serializer(), text)

        fun defaultSeed(): State = seedFrom(
            Store::class.java.getResourceAsStream("/seed.json")!!.readBytes().decodeToString()
        )
    }
}
