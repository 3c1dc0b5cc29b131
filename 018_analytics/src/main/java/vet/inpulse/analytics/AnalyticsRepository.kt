/*
 * Stores analytics events in a SQLDelight database and reads them back as Trackable objects.
 * saveEvent turns each Trackable subtype into one Events row through a matching toEvent extension,
 * encoding its map fields as JSON text with the shared json instance. The load methods reverse
 * this through toTrackableOrNull and deserializeMap. The typed loaders and loadBatch all fetch
 * through loadLastEvents, deleteOldestEvents trims rows by an offset lookup, and loadKeyValue
 * reads a separate key-value table.
 */
package vet.inpulse.analytics

import app.cash.sqldelight.db.SqlDriver
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import vet.inpulse.analytics.db.AnalyticsDatabase
import vet.inpulse.analytics.db.Events
import vet.inpulse.analytics.model.Batch
import vet.inpulse.analytics.model.Group
import vet.inpulse.analytics.model.Page
import vet.inpulse.analytics.model.Screen
import vet.inpulse.analytics.model.Trackable
import vet.inpulse.analytics.model.Track
import vet.inpulse.analytics.model.User

/**
 * Instances come only from create, so every one has its database built with the type column
 * adapter.
 */
internal class AnalyticsRepository private constructor(
  private val db: AnalyticsDatabase,
  private val json: Json,
) {
  companion object {
    fun create(sqlDriver: SqlDriver, json: Json = Json): AnalyticsRepository {
      // TrackableTypeAdapter lets Events rows hold the Trackable.Type values that
      // toTrackableOrNull matches on.
      val db = AnalyticsDatabase.invoke(sqlDriver, Events.Adapter(TrackableTypeAdapter))
      return AnalyticsRepository(db, json)
    }
  }

  /**
   * Returns null when the key has no row; executeAsOneOrNull throws if the query yields more than
   * one row.
   */
  suspend fun loadKeyValue(key: String): String? {
    return db.keyValueQueries.getKey(key)
      .executeAsOneOrNull()?.value_
  }

  suspend fun loadLastEvents(lastNum: Int): List<Trackable> {
    // Zero or negative counts throw IllegalArgumentException before any query runs, and the typed
    // loaders and loadBatch inherit this check.
    require(lastNum > 0) { "lastNum must be positive. lastNum: $lastNum" }

    return db.eventsQueries.selectLastEvents(lastNum.toLong())
      .executeAsList()
      .mapNotNull { events ->
        events.toTrackableOrNull()
      }
  }

  suspend fun loadLastGroups(lastNum: Int): List<Group> {
    // Filtering happens after the limit, so asking for 10 when 3 of the 10 fetched rows are groups
    // returns 3 items, not 10 groups.
    return loadLastEvents(lastNum).mapNotNull { it as? Group }
  }

  suspend fun loadLastPages(lastNum: Int): List<Page> {
    return loadLastEvents(lastNum).mapNotNull { it as? Page }
  }

  suspend fun loadLastScreens(lastNum: Int): List<Screen> {
    return loadLastEvents(lastNum).mapNotNull { it as? Screen }
  }

  suspend fun loadLastUsers(lastNum: Int): List<User> {
    return loadLastEvents(lastNum).mapNotNull { it as? User }
  }

  suspend fun loadLastTracks(lastNum: Int): List<Track> {
    return loadLastEvents(lastNum).mapNotNull { it as? Track }
  }

  suspend fun loadBatch(batchSize: Int): Batch {
    val events = loadLastEvents(batchSize)

    return Batch(
      batch = events,
    )
  }

  suspend fun deleteOldestEvents(batchSize: Int) {
    require(batchSize > 0) { "batchSize must be positive. batchSize: $batchSize" }

    // With batchSize 50 this reads the row at offset 49. If fewer than 50 rows exist, the lookup
    // yields null and nothing is deleted; otherwise the value found is passed to
    // deleteOldestEvents.
    db.eventsQueries.selectEventRowAtOffset(batchSize.toLong() - 1)
      .executeAsOneOrNull()?.let { rowId ->
        db.eventsQueries.deleteOldestEvents(rowId)
      }
  }

  suspend fun saveEvent(event: Trackable) {
    // The when has no else branch, so a new Trackable subtype needs a branch here and its own
    // toEvent extension.
    val dbEvent = when (event) {
      is Group -> event.toEvent()
      is Page -> event.toEvent()
      is Screen -> event.toEvent()
      is Track -> event.toEvent()
      is User -> event.toEvent()
    }

    db.eventsQueries.saveEvent(dbEvent)
  }

  /**
   * Each toEvent fills only the columns its type uses and sets the rest to null, and the matching
   * branch in toTrackableOrNull reads back only those columns.
   */
  private fun Group.toEvent(): Events {
    return Events(
      userId = userId,
      anonymousId = anonymousId,
      messageId = null,
      type = type,
      timestamp = timestamp,
      traits = json.encodeToString(traits),
      event = null,
      properties = null,
      name = null,
      groupId = groupId,
    )
  }

  private fun Page.toEvent(): Events {
    return Events(
      userId = userId,
      anonymousId = anonymousId,
      messageId = null,
      type = type,
      timestamp = timestamp,
      traits = null,
      event = null,
      properties = json.encodeToString(properties),
      name = name,
      groupId = null,
    )
  }

  private fun Screen.toEvent(): Events {
    return Events(
      userId = userId,
      anonymousId = anonymousId,
      messageId = null,
      type = type,
      timestamp = timestamp,
      traits = null,
      event = null,
      properties = json.encodeToString(properties),
      name = name,
      groupId = null,
    )
  }

  private fun Track.toEvent(): Events {
    return Events(
      userId = userId,
      anonymousId = anonymousId,
      messageId = messageId,
      type = type,
      timestamp = timestamp,
      traits = null,
      event = event,
      properties = json.encodeToString(properties),
      name = null,
      groupId = null,
    )
  }

  private fun User.toEvent(): Events {
    return Events(
      userId = userId,
      anonymousId = anonymousId,
      messageId = null,
      type = type,
      timestamp = timestamp,
      traits = json.encodeToString(traits),
      event = null,
      properties = null,
      name = null,
      groupId = null,
    )
  }

  private fun Events.toTrackableOrNull(): Trackable? {
    // Identify rows become User objects.
    return when (this.type) {
      Trackable.Type.Page -> {
        Page(
          userId = this.userId,
          anonymousId = this.anonymousId,
          timestamp = this.timestamp,
          name = this.name!!,
          properties = this.properties.deserializeMap(),
        )
      }

      Trackable.Type.Screen -> {
        Screen(
          userId = this.userId,
          anonymousId = this.anonymousId,
          timestamp = this.timestamp,
          name = this.name!!,
          properties = this.properties.deserializeMap(),
        )
      }

      Trackable.Type.Group -> {
        Group(
          userId = this.userId,
          anonymousId = this.anonymousId,
          timestamp = this.timestamp,
          groupId = this.groupId!!,
          traits = this.traits.deserializeMap(),
        )
      }

      Trackable.Type.Identify -> {
        User(
          userId = this.userId,
          anonymousId = this.anonymousId,
          timestamp = this.timestamp,
          messageId = this.messageId,
          traits = this.traits.deserializeMap(),
        )
      }

      Trackable.Type.Track -> {
        Track(
          userId = this.userId,
          anonymousId = this.anonymousId,
          timestamp = this.timestamp,
          event = this.event!!,
          properties = this.properties.deserializeMap(),
        )
      }

      // Unknown yields null so that mapNotNull in loadLastEvents drops the row.
      Trackable.Type.Unknown -> null
    }
  }

  private fun String?.deserializeMap(): Map<String, String> {
    // A null column or a stored JSON null gives an empty map, while malformed JSON throws from
    // decodeFromString.
    return this?.let { json.decodeFromString<Map<String, String>?>(it) } ?: emptyMap()
  }
}
