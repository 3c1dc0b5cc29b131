/*
 * Converts the app's model types to and from the plain column types that SQLDelight stores, with
 * each nested object being a stateless ColumnAdapter handed to generated database code. Most
 * adapters store a value's dbValue as a Long and rebuild it by passing that number, narrowed to
 * Int, to the type's parse function. DbVersionType and OrgConfiguration are kept as text via name
 * and parse, Uuid is kept as text, and a list of Ints is packed into one comma-separated string.
 * No adapter holds state, so they can be shared freely across queries.
 */
package vet.inpulse.core.client.database.transacter

import app.cash.sqldelight.ColumnAdapter
import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.ASA
import vet.inpulse.core.models.model.DbVersionType
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.Hydration
import vet.inpulse.core.models.model.InfusionTimeUnit
import vet.inpulse.core.models.model.LegacyDrugConcentrationUnit
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.model.OrgConfiguration
import vet.inpulse.core.models.model.Pain
import vet.inpulse.core.models.model.PatientState
import vet.inpulse.core.models.model.RecordDataType
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.model.StreamDataType
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason
import vet.inpulse.core.models.model.TelemedicineReportRequestState
import vet.inpulse.core.models.model.Ventilation
import vet.inpulse.shared.models.fromString

/**
 * The class only groups the adapter objects under one name and has no state or behaviour of its
 * own.
 */
class DatabaseAdapters {
    /**
     * Stores a Uuid as its string form so it fits a TEXT column; decode relies on the shared
     * fromString extension to read that same form back.
     */
    object UuidAdapter : ColumnAdapter<Uuid, String> {
        override fun decode(databaseValue: String): Uuid = Uuid.fromString(databaseValue)
        override fun encode(value: Uuid): String = value.toString()
    }

    /**
     * Encode widens dbValue to Long for the INTEGER column, and decode narrows with toInt before
     * calling parse, so only stored numbers within Int range come back unchanged; the enum-like
     * adapters below all follow this same pattern.
     */
    object GenderAdapter : ColumnAdapter<Gender, Long> {
        override fun decode(databaseValue: Long): Gender = Gender.parse(databaseValue.toInt())
        override fun encode(value: Gender): Long = value.dbValue.toLong()
    }

    /**
     * Writes the constant's name as text; reading it back depends on parse accepting the same
     * names that name produces.
     */
    object DbVersionAdapter : ColumnAdapter<DbVersionType, String> {
        override fun decode(databaseValue: String): DbVersionType = DbVersionType.parse(databaseValue)
        override fun encode(value: DbVersionType): String = value.name
    }

    object AsaAdapter : ColumnAdapter<ASA, Long> {
        override fun decode(databaseValue: Long): ASA = ASA.parse(databaseValue.toInt())
        override fun encode(value: ASA): Long = value.dbValue.toLong()
    }

    object HydrationAdapter : ColumnAdapter<Hydration, Long> {
        override fun decode(databaseValue: Long): Hydration = Hydration.parse(databaseValue.toInt())
        override fun encode(value: Hydration): Long = value.dbValue.toLong()
    }

    object PainAdapter : ColumnAdapter<Pain, Long> {
        override fun decode(databaseValue: Long): Pain = Pain.parse(databaseValue.toInt())
        override fun encode(value: Pain): Long = value.dbValue.toLong()
    }

    object PatientStateAdapter : ColumnAdapter<PatientState, Long> {
        override fun decode(databaseValue: Long): PatientState = PatientState.parse(databaseValue.toInt())
        override fun encode(value: PatientState): Long = value.dbValue.toLong()
    }

    object VentilationAdapter : ColumnAdapter<Ventilation, Long> {
        override fun decode(databaseValue: Long): Ventilation = Ventilation.parse(databaseValue.toInt())
        override fun encode(value: Ventilation): Long = value.dbValue.toLong()
    }

    object LegacyDrugConcentrationUnitAdapter : ColumnAdapter<LegacyDrugConcentrationUnit, Long> {
        override fun decode(databaseValue: Long): LegacyDrugConcentrationUnit = LegacyDrugConcentrationUnit.parse(databaseValue.toInt())
        override fun encode(value: LegacyDrugConcentrationUnit): Long = value.dbValue.toLong()
    }

    object RecordDataTypeAdapter : ColumnAdapter<RecordDataType, Long> {
        override fun decode(databaseValue: Long): RecordDataType = RecordDataType.parse(databaseValue.toInt())
        override fun encode(value: RecordDataType): Long = value.dbValue.toLong()
    }

    object StreamDataTypeAdapter : ColumnAdapter<StreamDataType, Long> {
        override fun decode(databaseValue: Long): StreamDataType = StreamDataType.parse(databaseValue.toInt())
        override fun encode(value: StreamDataType): Long = value.dbValue.toLong()
    }

    object EventTypeAdapter : ColumnAdapter<MonitorEventType, Long> {
        override fun decode(databaseValue: Long): MonitorEventType = MonitorEventType.parse(databaseValue.toInt())
        override fun encode(value: MonitorEventType): Long = value.dbValue.toLong()
    }

    object InfusionTimeUnitAdapter : ColumnAdapter<InfusionTimeUnit, Long> {
        override fun decode(databaseValue: Long): InfusionTimeUnit = InfusionTimeUnit.parse(databaseValue.toInt())
        override fun encode(value: InfusionTimeUnit): Long = value.dbValue.toLong()
    }

    object RecordTypeAdapter : ColumnAdapter<RecordType, Long> {
        override fun decode(databaseValue: Long): RecordType = RecordType.parse(databaseValue.toInt())
        override fun encode(value: RecordType): Long = value.dbValue.toLong()
    }

    /**
     * Stores a list of Ints in a single text column as comma-separated numbers.
     */
    object IntListToStringAdapter : ColumnAdapter<List<Int>, String> {
        /**
         * Splitting on commas and dropping anything toIntOrNull rejects means bad pieces are
         * skipped silently, for example " 4, x,5" decodes to [4, 5], and an empty string decodes
         * to an empty list because its only piece is blank.
         */
        override fun decode(databaseValue: String): List<Int> = databaseValue
            .split(",")
            .mapNotNull { it.trim().toIntOrNull() }

        /**
         * No spaces are added, so [1, 2, 3] becomes "1,2,3", and an empty list becomes an empty
         * string that decodes back to an empty list.
         */
        override fun encode(value: List<Int>): String = value
            .joinToString(",")
    }

    /**
     * Like DbVersionAdapter, this writes name and reads through parse, so it stays text rather
     * than a number.
     */
    object OrgConfigurationAdapter : ColumnAdapter<OrgConfiguration, String> {
        override fun decode(databaseValue: String): OrgConfiguration = OrgConfiguration.parse(databaseValue)
        override fun encode(value: OrgConfiguration): String = value.name
    }

    /**
     * Stores the report request state as its numeric dbValue, read back through parse after
     * narrowing to Int.
     */
    object EcgRemoteReportStateAdapter : ColumnAdapter<TelemedicineReportRequestState, Long> {
        override fun decode(databaseValue: Long): TelemedicineReportRequestState = TelemedicineReportRequestState.parse(databaseValue.toInt())
        override fun encode(value: TelemedicineReportRequestState): Long = value.dbValue.toLong()
    }

    object TelemedicineReportRequestCancelReasonAdapter : ColumnAdapter<TelemedicineReportRequestCancelReason, Long> {
        override fun decode(databaseValue: Long): TelemedicineReportRequestCancelReason = TelemedicineReportRequestCancelReason.parse(databaseValue.toInt())
        override fun encode(value: TelemedicineReportRequestCancelReason): Long = value.dbValue.toLong()
    }
}
