/*
 * Any acquisition screen must expose the RecordRef of its record.
 */
package vet.inpulse.app.acquisition.shared.screens

import vet.inpulse.app.shared.acquisition.data.RecordRef

interface AcquisitionScreen{
    val recordRef: RecordRef
}
