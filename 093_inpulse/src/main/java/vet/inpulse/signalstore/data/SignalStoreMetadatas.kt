package vet.inpulse.signalstore.data

import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.record_data.BloodPressureIndex

// Indexes are shifted by the left trim so they refer to the untrimmed signal.
fun NibpResultElement.signalStoreMetadata(): NibpMetadata = NibpMetadata.V1(
    result = NibpDataResult(
        indexes = this.bloodPressureIndexes.copy(
            systolic = BloodPressureIndex.Systolic(this.bloodPressureIndexes.systolic.value + this.leftTrimIndex),
            mean = BloodPressureIndex.Mean(this.bloodPressureIndexes.mean.value + this.leftTrimIndex),
            diastolic = BloodPressureIndex.Diastolic(this.bloodPressureIndexes.diastolic.value + this.leftTrimIndex),
        ),
        values = this.bloodPressureValues,
        algorithmVersion = this.version,
    ),
    request = this.request,
    cuffSize = this.cuffSize,
)
