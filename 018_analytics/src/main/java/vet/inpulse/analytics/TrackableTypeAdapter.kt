/*
 * Lets SQLDelight store Trackable.Type as text: encode writes dbName, and decode passes the stored
 * string to Trackable.Type.parse.
 */
package vet.inpulse.analytics

import app.cash.sqldelight.ColumnAdapter
import vet.inpulse.analytics.model.Trackable

internal object TrackableTypeAdapter : ColumnAdapter<Trackable.Type, String> {

  override fun decode(databaseValue: String): Trackable.Type {
    return Trackable.Type.parse(databaseValue)
  }

  override fun encode(value: Trackable.Type): String {
    return value.dbName
  }
}
