/*
 * Looks up a record's total recorded PPG time in the signal store, using the record id as a
 * string.
 */
package vet.inpulse.core.client.acquisition.persistence

import vet.inpulse.core.models.model.Record
import vet.inpulse.signalstore.SignalStore

internal suspend fun SignalStore.ppgRecordedTime(record: Record) = totalPpgRecordedTime(record.id.toString())
