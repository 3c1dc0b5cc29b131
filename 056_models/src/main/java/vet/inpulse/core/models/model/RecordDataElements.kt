/*
 * Maps each RecordDataType to the element class that represents it.
 */
package vet.inpulse.core.models.model

import kotlin.reflect.KClass

fun RecordDataType.getClassType(): KClass<out RecordDataElement> {
    return when (this) {
        RecordDataType.NIBP_RESULT -> NibpResultElement::class
        RecordDataType.MONITOR_EVENT -> MonitorEventElement::class
        RecordDataType.DRUG_INFUSION -> DrugInfusionElement::class
        // UNKNOWN yields the sealed base class, which cannot be instantiated directly.
        RecordDataType.UNKNOWN -> RecordDataElement::class
    }
}
