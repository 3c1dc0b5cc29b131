/*
 * Sets up the database entry point: one object exposes the grouped query sets and, through
 * Transacter, lets calls on several of them run inside one transaction. The companion builds
 * instances from a SqlDriver plus one column adapter per table with custom-typed columns. It also
 * exposes the schema used to prepare that driver. Both work by delegating to the schema and
 * newInstance extensions on this interface's class.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import vet.inpulse.core.client.database.coreclientdatabase.schema
import vet.inpulse.core.client.database.coreclientdatabase.newInstance
import vet.inpulse.core.client.database.recordData.DrugInfusionsQueries
import vet.inpulse.core.client.database.recordData.MonitorEventQueries
import vet.inpulse.core.client.database.recordData.NibpResultQueries

/**
 * All query properties come from the one instance built by invoke around a single driver, so a
 * transaction opened on this object can group calls made through any of them.
 */
interface DatabaseInpulse : Transacter {
    val generalQueries: GeneralQueries

    val staticDataQueries: StaticDataQueries
    val drugInfusionsQueries: DrugInfusionsQueries
    val monitorEventQueries: MonitorEventQueries
    val nibpResultQueries: NibpResultQueries

    val synchronizableQueries: SynchronizableQueries

    companion object {
        /**
         * This getter reads the extension again on every access instead of caching a value. Its
         * QueryResult.Value type means create and migrate run synchronously against the driver, so
         * the tables must exist through this schema before queries run on an instance.
         */
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = DatabaseInpulse::class.schema

        /**
         * Lets callers write DatabaseInpulse(driver, ...) as if calling a constructor. Each
         * adapter converts a table's custom-typed columns to and from the stored values, such as
         * Int ids kept as Long. Arguments are forwarded to newInstance positionally in the same
         * order, so adding a table means adding its adapter at the matching position in both
         * lists.
         */
        operator fun invoke(
            driver: SqlDriver,
            AnestheticRecordEntityAdapter: AnestheticRecordEntity.Adapter,
            BreedEntityAdapter: BreedEntity.Adapter,
            DbVersionAdapter: DbVersion.Adapter,
            DrugClassificationEntityAdapter: DrugClassificationEntity.Adapter,
            DrugCombinationEntityAdapter: DrugCombinationEntity.Adapter,
            DrugEntityAdapter: DrugEntity.Adapter,
            DrugInfusionEntityAdapter: DrugInfusionEntity.Adapter,
            EcgRecordEntityAdapter: EcgRecordEntity.Adapter,
            EcgReportEntityAdapter: EcgReportEntity.Adapter,
            EstablishmentEntityAdapter: EstablishmentEntity.Adapter,
            MonitorEventEntityAdapter: MonitorEventEntity.Adapter,
            NibpRecordEntityAdapter: NibpRecordEntity.Adapter,
            NibpResultEntityAdapter: NibpResultEntity.Adapter,
            OrgConfigurationEntityAdapter: OrgConfigurationEntity.Adapter,
            OrganizationAdapter: Organization.Adapter,
            OrganizationUserAdapter: OrganizationUser.Adapter,
            OwnerEntityAdapter: OwnerEntity.Adapter,
            PatientEntityAdapter: PatientEntity.Adapter,
            RecordEntityAdapter: RecordEntity.Adapter,
            SpeciesEntityAdapter: SpeciesEntity.Adapter,
            TelemedicineReportRequestEntityAdapter: TelemedicineReportRequestEntity.Adapter,
            VeterinarianEntityAdapter: VeterinarianEntity.Adapter,
        ): DatabaseInpulse =
            DatabaseInpulse::class.newInstance(
                driver,
                AnestheticRecordEntityAdapter,
                BreedEntityAdapter,
                DbVersionAdapter,
                DrugClassificationEntityAdapter,
                DrugCombinationEntityAdapter,
                DrugEntityAdapter,
                DrugInfusionEntityAdapter,
                EcgRecordEntityAdapter,
                EcgReportEntityAdapter,
                EstablishmentEntityAdapter,
                MonitorEventEntityAdapter,
                NibpRecordEntityAdapter,
                NibpResultEntityAdapter,
                OrgConfigurationEntityAdapter,
                OrganizationAdapter,
                OrganizationUserAdapter,
                OwnerEntityAdapter,
                PatientEntityAdapter,
                RecordEntityAdapter,
                SpeciesEntityAdapter,
                TelemedicineReportRequestEntityAdapter,
                VeterinarianEntityAdapter,
            )
    }
}
