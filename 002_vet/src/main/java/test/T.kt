/*
 * Builds test fixtures for the app's domain models, cloud DTOs and analysis data, filling every
 * field with a fixed or randomly drawn default. Kotlin evaluates default arguments at each call,
 * so a builder called twice with no arguments gives two objects with different random ids and
 * picks. Composite builders call the simpler ones from their defaults: fullAnestheticRecord
 * reaches fullPatient, patient and owner, and ecgReport reaches ecgReportAnalysis, the rhythm and
 * morphology builders and the chart page builders. The only shared state is the read-only name
 * pools and the two lazily loaded species and breed lists. Builders that draw a species or breed
 * by default trigger that one-time load on first use; no other call order is required.
 */
package test

import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.uuid.Uuid
import kotlinx.coroutines.runBlocking
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformMetadata
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.core.client.apis.incloud.AsaasCustomerDTO
import vet.inpulse.core.client.apis.incloud.CanLinkOrganizationToTelemedicineCentralDTO
import vet.inpulse.core.client.apis.incloud.IncloudCardiologistDTO
import vet.inpulse.core.client.apis.incloud.IncloudDeviceApiV1DTO
import vet.inpulse.core.client.apis.incloud.IncloudExamDataInfoApiV1DTO
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.apis.incloud.IncloudWaveformApiV1DTO
import vet.inpulse.core.client.apis.incloud.LinkWithOtherTelemedicineCentralDTO
import vet.inpulse.core.client.apis.incloud.OrganizationCreateDTO
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.cloud.auth.OrganizationMetadata
import vet.inpulse.core.models.cloud.auth.RoleInOrganization
import vet.inpulse.core.models.cloud.auth.RoleInTelemedicineCenter
import vet.inpulse.core.models.cloud.auth.TelemedicineCenterMetadata
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.Breed
import vet.inpulse.core.models.model.Drug
import vet.inpulse.core.models.model.DrugDosageUnit
import vet.inpulse.core.models.model.DrugItem
import vet.inpulse.core.models.model.EcgAnalysis
import vet.inpulse.core.models.model.EcgComplex
import vet.inpulse.core.models.model.EcgComplexAxisAnalysis
import vet.inpulse.core.models.model.EcgComplexMarker
import vet.inpulse.core.models.model.EcgComplexMarkerType
import vet.inpulse.core.models.model.EcgComplexParameter
import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgMorphologyAnalysis
import vet.inpulse.core.models.model.EcgRecord
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.models.model.EcgReportPageLeadData
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgRhythmAnalysis
import vet.inpulse.core.models.model.Establishment
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.FullAnestheticRecord
import vet.inpulse.core.models.model.FullPatient
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.NibpRecord
import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.model.Owner
import vet.inpulse.core.models.model.Patient
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientItem
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.RecordMetadata
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.model.RegistrationId
import vet.inpulse.core.models.model.Species
import vet.inpulse.core.models.model.TelemedicineReportRequest
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason
import vet.inpulse.core.models.model.Veterinarian
import vet.inpulse.core.models.model.WaveformMetadata
import vet.inpulse.core.models.record_data.BloodPressure
import vet.inpulse.core.models.record_data.BloodPressureIndex
import vet.inpulse.core.models.record_data.BloodPressureIndexes
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.record_data.NibpCuffSize
import vet.inpulse.core.models.record_data.PulsePerMinute
import vet.inpulse.shared.models.NibpProcedureRequest
import vet.inpulse.shared.utils.toBpm

/**
 * One singleton holds the pools and the builders, so the pools are created once per process while
 * every builder default is evaluated again on each call.
 */
object T {

    // Static data pools
    val patientNames = listOf(
        "Bella", "Charlie", "Max", "Luna", "Rocky",
        "Molly", "Daisy", "Bailey", "Sadie", "Toby",
        "Coco", "Buddy", "Lola", "Jack", "Sophie",
        "Oliver", "Chloe", "Maggie", "Jake", "Zoe"
    )

    /**
     * Feeds owner(); List.random() draws with replacement, so two owners built in one test can
     * share a name.
     */
    val ownerNames = listOf(
        "Alice Johnson", "Bob Smith", "Catherine Lee", "David Brown", "Eva Green",
        "Frank White", "Grace Black", "Henry Young", "Ivy King", "Jackie Turner",
        "Kevin Harris", "Laura Clark", "Mike Lewis", "Nina Walker", "Oscar Hall",
        "Paula Allen", "Quinn Scott", "Rachel Adams", "Sam Baker", "Tina Nelson"
    )

    /**
     * Read by both veterinarian() and incloudCardiologistDTO(); the two draw independently, so a
     * veterinarian and a cardiologist may get the same name.
     */
    val veterinarianNames = listOf(
        "Dr. Emily Carter", "Dr. James Wilson", "Dr. Sarah Thompson", "Dr. Michael Garcia",
        "Dr. Olivia Martinez", "Dr. Daniel Robinson", "Dr. Sophia Clark", "Dr. David Rodriguez",
        "Dr. Emma Lewis", "Dr. John Lee"
    )

    /**
     * Read by establishment() and organizationMetadata(), each drawing on its own.
     */
    val establishmentNames = listOf(
        "Happy Paws Clinic", "Healthy Tails Vet", "Purrfect Care Hospital", "Furry Friends Animal Center",
        "The Pet Wellness Clinic", "Companion Care Veterinary", "The Animal Health Hub",
        "Paws & Claws Clinic", "The Vet Spot", "All Creatures Great & Small Vet"
    )

    /**
     * Drawn separately from establishmentNames, with no shared index, so establishment() can pair
     * the second trade name with the seventh legal name.
     */
    val establishmentLegalNames = listOf(
        "Happy Paws Clinic LLC",
        "Healthy Tails Veterinary Services Inc.",
        "Purrfect Care Animal Hospital Ltd.",
        "Furry Friends Veterinary Center",
        "The Pet Wellness Clinic Corp.",
        "Companion Care Veterinary Services",
        "The Animal Health Hub LLC",
        "Paws & Claws Veterinary Clinic Inc.",
        "The Vet Spot Ltd.",
        "All Creatures Great & Small Veterinary Services"
    )

    /**
     * Shared by owner(), veterinarian() and incloudCardiologistDTO(); nothing keeps emails unique
     * across the entities of one fixture.
     */
    val emails = listOf(
        "alice.johnson@email.com", "bob.smith@email.com", "catherine.lee@email.com",
        "david.brown@email.com", "eva.green@email.com", "frank.white@email.com",
        "grace.black@email.com", "henry.young@email.com", "ivy.king@email.com", "jackie.turner@email.com"
    )

    /**
     * Each of owner(), veterinarian() and establishment() wraps one pick in a single-element list;
     * those builders write T.phoneNumbers because owner's own parameter is also named
     * phoneNumbers.
     */
    val phoneNumbers = listOf(
        "555-1234", "555-5678", "555-8765", "555-4321", "555-6789",
        "555-9876", "555-2468", "555-1357", "555-3698", "555-1478"
    )

    /**
     * Used only by owner(); establishment() leaves its address null unless one is passed.
     */
    val addresses = listOf(
        "123 Main St, Springfield, IL, 62701",
        "456 Oak Ave, Metropolis, IL, 62960",
        "789 Pine Rd, Smallville, KS, 66002",
        "101 Maple Dr, Gotham, NY, 10001",
        "202 Birch Ln, Star City, CA, 90001",
        "303 Cedar Ct, Central City, MO, 64101",
        "404 Elm St, Coast City, FL, 33101",
        "505 Spruce Blvd, Blüdhaven, NJ, 07001",
        "606 Willow Way, Keystone City, PA, 19019",
        "707 Aspen Pl, National City, TX, 75001"
    )

    /**
     * Drawn by incloudTelemedicineCenterDTO() and telemedicineCenterMetadata(); the two picks are
     * independent, so a center DTO and the metadata in an Authentication need not carry the same
     * name.
     */
    val telemedicineCenterNames = listOf(
        "TeleVet Connect",
        "PetCare Remote",
        "VetLink Telemed",
        "Animal Health Online",
        "TelePet Clinic",
        "Virtual Vet Hub",
        "Remote Pet Care",
        "TeleVet Solutions",
        "Pet Health Network",
        "VetCare Anywhere"
    )


    /**
     * `by lazy` runs the block on the first read and caches the result; the default JVM mode
     * synchronizes that first read so the block runs once. runBlocking lets the block call
     * suspending code from this plain getter. Every default that draws a species reads it, so the
     * first such builder call pays the load.
     */
    private val speciesList: List<Species> by lazy { runBlocking { TODO() } }
    /**
     * Loaded apart from speciesList, and builders draw species and breed independently, so a
     * picked breed need not belong to the picked species.
     */
    private val breedsList: List<Breed> by lazy { runBlocking { TODO() } }

    /**
     * By default builds a fresh owner and copies only its id and name into the item, so the Owner
     * object itself is not kept. The drawn species and breed are wrapped as FromDb values holding
     * the database id and the English name (`en`).
     */
    fun patientItem(
        id: Uuid = Uuid.random(),
        name: String = patientNames.random(),
        species: PatientSpecies = speciesList.random().let { PatientSpecies.FromDb(it.id, it.en) },
        breed: PatientBreed = breedsList.random().let { PatientBreed.FromDb(it.id, it.en) },
        owner: Owner = owner(),
        lastModified: Long? = nowUtc(),
        syncError: String? = null
    ) = PatientItem(
        id = id,
        name = name,
        ownerId = owner.id,
        ownerName = owner.name,
        species = species,
        breed = breed,
        lastModified = lastModified,
        syncError = syncError
    )

    /**
     * The owner defaults to null, so ownerName and ownerId are null unless an owner is passed.
     * weight comes from nextFloat() * 40, which lies in [0, 40). birthDate subtracts two
     * YEAR_IN_MS and three MONTH_IN_MS from now. The positional 0L fills the constructor parameter
     * right after lastModified; Kotlin accepts a positional argument among named ones only while
     * every earlier argument sits in its declared position.
     */
    fun patient(
        id: Uuid = Uuid.random(),
        name: String = patientNames.random(),
        gender: Gender = Gender.entries.random(),
        speciesId: Int? = speciesList.random().id,
        customSpecies: String? = null,
        breedId: Int? = breedsList.random().id,
        customBreed: String? = null,
        birthDate: Long? = nowUtc() - 2 * YEAR_IN_MS - 3 * MONTH_IN_MS,
        weight: Float? = Random.nextFloat() * 40,
        owner: Owner? = null,
        lastModified: Long = nowUtc(),
        deleted: Boolean = false,
        extraData: String? = null,
        syncError: String? = null
    ) = Patient(
        name = name,
        ownerName = owner?.name,
        gender = gender,
        speciesId = speciesId,
        customSpecies = customSpecies,
        breedId = breedId,
        customBreed = customBreed,
        birthDate = birthDate,
        weight = weight,
        id = id,
        ownerId = owner?.id,
        deleted = deleted,
        lastModified = lastModified,
        0L,
        syncError = syncError,
        extraData = extraData
    )

    /**
     * Every default is drawn separately: the default patient is built without an owner and with
     * its own species and breed ids. A test that needs the patient's ids to agree with the owner,
     * species and breed objects must build the patient from those same objects.
     */
    fun fullPatient(
        patient: Patient = patient(),
        species: Species = speciesList.random(),
        breed: Breed = breedsList.random(),
        owner: Owner = owner()
    ) = FullPatient(patient, owner, species, breed)

    /**
     * The registration pairs the type string "CPF" with a number made of nine digits from
     * 100000000..999999999 and two from 10..99 (both inclusive), for example "123456789-42". The
     * positional 0L fills the parameter after lastModified, as in patient().
     */
    fun owner(
        id: Uuid = Uuid.random(),
        name: String = ownerNames.random(),
        gender: Gender = Gender.entries.random(),
        registration: RegistrationId? = RegistrationId(
            "CPF",
            "${(100000000..999999999).random()}-${(10..99).random()}"
        ),
        phoneNumbers: List<String> = listOf(T.phoneNumbers.random()),
        email: String? = emails.random(),
        address: String = addresses.random(),
        lastModified: Long = nowUtc(),
        deleted: Boolean = false,
        extraData: String? = null,
        syncError: String? = null
    ) = Owner(
        name = name,
        gender = gender,
        personalRegistration = registration,
        phoneNumbers = phoneNumbers,
        email = email,
        address = address,
        id = id,
        deleted = deleted,
        lastModified = lastModified,
        0L,
        syncError = syncError,
        extraData = extraData
    )

    /**
     * The registration is "CRMV" with a five-digit number and one of four state codes, for example
     * "48213-RJ". userId stays null unless passed, so the veterinarian is not tied to a user
     * account by default.
     */
    fun veterinarian(
        id: Uuid = Uuid.random(),
        name: String = veterinarianNames.random(),
        registration: RegistrationId? = RegistrationId(
            "CRMV",
            "${(10000..99999).random()}-${listOf("SP", "RJ", "MG", "BA").random()}"
        ),
        email: String? = emails.random(),
        phones: List<String> = listOf(T.phoneNumbers.random()),
        signatureUrl: String? = null,
        lastModified: Long = nowUtc(),
        deleted: Boolean = false,
        extraData: String? = null,
        syncError: String? = null,
        userId: Uuid? = null,
    ) = Veterinarian(
        name = name,
        professionalRegistration = registration,
        email = email,
        phoneNumbers = phones,
        signatureUrl = signatureUrl,
        id = id,
        deleted = deleted,
        lastModified = lastModified,
        0L,
        syncError = syncError,
        extraData = extraData,
        userId = userId
    )

    /**
     * Only name, legalName and a single phone are filled by default; address, logoUrl and
     * registration stay null. Tests that read those fields must pass them.
     */
    fun establishment(
        id: Uuid = Uuid.random(),
        name: String = establishmentNames.random(),
        legalName: String? = establishmentLegalNames.random(),
        address: String? = null,
        phones: List<String> = listOf(T.phoneNumbers.random()),
        logoUrl: String? = null,
        registration: RegistrationId? = null,
        lastModified: Long = nowUtc(),
        deleted: Boolean = false,
        extraData: String? = null,
        syncError: String? = null
    ) = Establishment(
        name = name,
        address = address,
        registration = registration,
        legalName = legalName,
        phoneNumbers = phones,
        logoUrl = logoUrl,
        id = id,
        deleted = deleted,
        lastModified = lastModified,
        0L,
        syncError = syncError,
        extraData = extraData
    )


    /** Creates a mock [NibpRecord], optionally overriding any field with custom values. */
    fun nibpRecord(
        // overrides of type `record`
        refCode: String? = "12343-NIBP",
        drugsInCourse: String? = "Nenhum",
        comments: String? = "Paciente agitado durante procedimento",
        conclusion: String? = "Pressão dentro dos padrões de normalidade",

        // override new fields

        systolicPressureResult: String? = "120 mmHg",
        meanPressureResult: String? = "100 mmHg",
        diastolicPressureResult: String? = "80 mmHg",
        presentedResult: Long? = null,

        // override record

        id: Uuid = Uuid.random(),
        patientId: Uuid? = null,
        establishmentId: Uuid? = null,
        responsibleId: Uuid? = null,
        recordStart: Long = Clock.System.now().minus(30.toDuration(DurationUnit.MINUTES)).toEpochMilliseconds(),
        deleted: Boolean = false,
        lastModified: Long = nowUtc(),
        recordEnd: Long? = null,
        dataUrl: String? = null,
        dataUploadTimestamp: Long? = null,
        dataHash: String? = null,
        extraData: String? = null,
        recordExtraData: String? = null,
        metadata: RecordMetadata? = null
    ): NibpRecord = NibpRecord(
        refCode = refCode,
        drugsInCourse = drugsInCourse,
        comments = comments,
        conclusion = conclusion,
        systolicPressureResult = systolicPressureResult,
        meanPressureResult = meanPressureResult,
        diastolicPressureResult = diastolicPressureResult,
        presentedResult = presentedResult,
        id = id,
        patientId = patientId,
        establishmentId = establishmentId,
        responsibleId = responsibleId,
        recordStart = recordStart,
        deleted = deleted,
        lastModified = lastModified,
        serverSyncTime = 0L,
        recordEnd = recordEnd,
        dataUrl = dataUrl,
        dataUploadTimestamp = dataUploadTimestamp,
        dataHash = dataHash,
        extraData = extraData,
        recordExtraData = recordExtraData,
        metadata = metadata,
        syncError = null
    )

    /** Creates a mock [NibpResultElement], optionally overriding any field with custom values. */
    fun nibpResult(
        id: Uuid = Uuid.random(),
        timestamp: Long = nowUtc(),
        version: String? = null
    ): NibpResultElement {
        // Each pressure is drawn on its own from an inclusive range, so no order among them holds:
        // systolic 95, mean 130 and diastolic 98 is a possible draw.
        val bloodPressures = BloodPressures(
            BloodPressure.Systolic((80..180).random()),
            BloodPressure.Mean((70..140).random()),
            BloodPressure.Diastolic((40..100).random())
        )
        // Drawn independently of the measured pressures above, so these indexes do not relate
        // numerically to the readings; they are passed as bloodPressureIndexes.
        val absoluteBands = BloodPressureIndexes(
            BloodPressureIndex.Systolic((80..180).random()),
            BloodPressureIndex.Mean((70..140).random()),
            BloodPressureIndex.Diastolic((40..100).random())
        )
        // Same ranges as absoluteBands but fresh draws, passed as calculatedBloodPressureIndexes,
        // so the two index sets usually differ.
        val relativeBands = BloodPressureIndexes(
            BloodPressureIndex.Systolic((80..180).random()),
            BloodPressureIndex.Mean((70..140).random()),
            BloodPressureIndex.Diastolic((40..100).random())
        )

        // Only id, timestamp and version can be overridden. Both trim indexes are 0, the cuff size
        // and the procedure request are fixed, and the pulse is drawn from 60..180 inclusive.
        return NibpResultElement(
            id = id,
            timestamp = timestamp,
            bloodPressureValues = bloodPressures,
            leftTrimIndex = 0,
            calculatedBloodPressureIndexes = relativeBands,
            bloodPressureIndexes = absoluteBands,
            rightTrimIndex = 0,
            deleted = false,
            pulsePerMinute = PulsePerMinute((60..180).random()),
            cuffSize = NibpCuffSize.NEONATE_2,
            request = NibpProcedureRequest.create(200, 7),
            version = version,
        )
    }


    /**
     * lastModified is always set to nowUtc() and has no parameter, so two records built in the
     * same millisecond share it. serverSyncTime is 0 and syncError is null. recordStart defaults
     * to now, while nibpRecord starts 30 minutes earlier.
     */
    fun ecgRecord(
        refCode: String = "72987312-ECG",
        drugs: String = "Nenhum medicamento em curso",
        comments: String = "Paciente calmo e colaborativo durante exame",
        requestorId: Uuid? = null,
        id: Uuid = Uuid.random(),
        recordStart: Long = nowUtc(),
        patientId: Uuid? = null,
        establishmentId: Uuid? = null,
        responsibleId: Uuid? = null,
        deleted: Boolean = false,
        recordEnd: Long? = null,
        dataUrl: String? = null,
        dataUploadTimestamp: Long? = null,
        dataHash: String? = null,
        extraData: String? = null,
        recordExtraData: String? = null,
        metadata: RecordMetadata? = null
    ) = EcgRecord(
        refCode = refCode,
        drugs = drugs,
        comments = comments,
        requestorId = requestorId,
        lastModified = nowUtc(),
        id = id,
        patientId = patientId,
        establishmentId = establishmentId,
        responsibleId = responsibleId,
        recordStart = recordStart,
        recordEnd = recordEnd,
        dataUrl = dataUrl,
        dataUploadTimestamp = dataUploadTimestamp,
        dataHash = dataHash,
        deleted = deleted,
        serverSyncTime = 0L,
        extraData = extraData,
        syncError = null,
        recordExtraData = recordExtraData,
        metadata = metadata
    )


    /**
     * Calls veterinarian() three times, so auxiliary1, auxiliary2 and responsible get distinct
     * random ids and independently drawn names. The surgeon is always null, and the establishment
     * is built fresh on each call.
     */
    fun fullAnestheticRecord(
        record: AnestheticRecord = createTestAnestheticRecord(),
        patient: FullPatient = fullPatient()
    ): FullAnestheticRecord = FullAnestheticRecord(
        record = record,
        patient = patient,
        auxiliary1 = veterinarian(),
        auxiliary2 = veterinarian(),
        establishment = establishment(),
        responsible = veterinarian(),
        surgeon = null,
    )

    /**
     * The default rIndexes holds one inner list of five sample positions with gaps of 400, 300,
     * 300 and 500 samples. The three frequencies are passed in separately and are not computed
     * from those positions. The return type is the concrete V1, so callers can read its fields
     * without a cast.
     */
    fun ecgRhythmAnalysis(
        rIndexes: List<List<Int>> = listOf(listOf(500, 900, 1200, 1500, 2000)),  // exemplo de 5 R-peaks
        meanFreq: Float = 375.toBpm(),  // média arbitrária
        minFreq: Float = 300.toBpm(),    // mínimo arbitrário
        maxFreq: Float = 500.toBpm(),    // máximo arbitrário
        selectedLeads: List<EcgLead> = listOf(EcgLead.D2),
        removedRegions: List<IntRange> = listOf(IntRange(0, 100), IntRange(2000, 2500)) // intervalos removidos arbitrários
    ): EcgRhythmAnalysis.V1 {
        // Wraps exactly one element numbered 1, so tests that expect several analyses must build
        // the V1 list themselves.
        return EcgRhythmAnalysis.V1(
            list = listOf(
                EcgRhythmAnalysis.Element.V1(
                    analysisNumber = 1,
                    rIndexes = rIndexes,
                    meanFrequency = meanFreq,
                    minFrequency = minFreq,
                    maxFrequency = maxFreq,
                    selectedLeads = selectedLeads,
                    removedRegions = removedRegions
                )
            )
        )
    }


    /**
     * The default waveform has 1000 samples at 500 Hz, which covers 2 seconds. reportParameters is
     * empty, and the chart pages are one mini-holter page and one parallel page with their own
     * random lead data. The value is returned as the EcgAnalysis supertype.
     */
    fun ecgReportAnalysis(
        reportId: Uuid = Uuid.random(),
        rhythmAnalysis: EcgRhythmAnalysis = ecgRhythmAnalysis(),
        morphologyAnalysis: EcgMorphologyAnalysis = ecgMorphologyAnalysis(),
        reportParameters: List<EcgReportParameter> = listOf(),
        chartPages: List<EcgReportChartPage> = listOf(
            reportChartPageMiniHolterV1(),
            reportChartPageParallelV1()
        ),
        comments: String = "Some comments",
        conclusion: String = "Some conclusions",
        waveforms: List<WaveformMetadata> = listOf(
            WaveformMetadata.V1(
                numSamples = 1000,
                samplingFrequency = 500.0F,
                startTime = nowUtc()

            )
        ),
        filters: FilterPipeline = FilterPipeline.default()
    ): EcgAnalysis = EcgAnalysis.V1(
        reportId = reportId,
        rhythmAnalysis = rhythmAnalysis,
        morphologyAnalysis = morphologyAnalysis,
        reportParameters = reportParameters,
        chartPages = chartPages,
        comments = comments,
        conclusion = conclusion,
        waveforms = waveforms,
        filters = filters
    )

    /**
     * samplingFrequency is fixed at 500F and has no parameter. initialIndex is passed as
     * initialRelativeIndex. The default waveformIndex 0 is the only valid position in the
     * one-element waveforms list that ecgReportAnalysis builds by default.
     */
    fun reportChartPageMiniHolterV1(
        id: Uuid = Uuid.random(),
        leadData: EcgReportPageLeadData = ecgReportPageLeadData(),
        waveformIndex: Int = 0,
        initialIndex: Int = 500,
        gain: Int = 2,
        speed: Float = 50F,
        landscape: Boolean = true,
        notes: String = "Some notes"
    ): EcgReportChartPage.Waveform.MiniHolter = EcgReportChartPage.Waveform.MiniHolter.V1(
        id = id,
        waveformIndex = waveformIndex,
        initialRelativeIndex = initialIndex,
        gain = gain,
        speed = speed,
        landscape = landscape,
        notes = notes,
        samplingFrequency = 500.0F,
        leadData = leadData
    )

    /**
     * Both default lead entries come from ecgReportPageLeadData() with its default lead name, so
     * the two entries share a lead name and differ only in their random samples. samplingFrequency
     * is fixed at 500F, as on the mini-holter page.
     */
    fun reportChartPageParallelV1(
        id: Uuid = Uuid.random(),
        leadData: List<EcgReportPageLeadData> = listOf(ecgReportPageLeadData(), ecgReportPageLeadData()),
        waveformIndex: Int = 0,
        initialIndex: Int = 400,
        gain: Int = 2,
        speed: Float = 50F,
        landscape: Boolean = true,
        notes: String? = "parallel notes"
    ): EcgReportChartPage.Waveform.Parallel = EcgReportChartPage.Waveform.Parallel.V1(
        id = id,
        waveformIndex = waveformIndex,
        initialRelativeIndex = initialIndex,
        gain = gain,
        speed = speed,
        landscape = landscape,
        notes = notes,
        samplingFrequency = 500.0F,
        leadData = leadData
    )

    /**
     * Not part of ecgReportAnalysis's default chart pages; a test must add it to chartPages
     * itself. The default inclusive range 1000..1500 spans 501 indexes.
     */
    fun reportHrvPageV1(
        id: Uuid = Uuid.random(),
        selectionRange: IntRange = 1000..1500,
        histogramStep: Int = 10
    ): EcgReportChartPage.Hrv = EcgReportChartPage.Hrv.V1(
        id = id,
        selectionRange = selectionRange,
        histogramStep = histogramStep
    )


    /**
     * The samples are 50 values from nextFloat(), each in [0, 1), so they have no waveform shape.
     */
    fun ecgReportPageLeadData(
        leadName: String = EcgLead.D1.toString(),
        data: List<Float> = List(50) { Random.nextFloat() }
    ) = EcgReportPageLeadData(leadName = leadName, data = data)


    /**
     * Wraps one element in V1. The inclusive selectionRange 1000..1500 covers 501 samples, and the
     * one default complex comes from ecgComplex().
     */
    fun ecgMorphologyAnalysis(
        analysisNumber: Int = 1,
        waveformIndex: Int = 0,
        selectionRange: IntRange = 1000..1500,
        averaged: Boolean = false,
        ecgComplexes: List<EcgComplex> = listOf(ecgComplex()),
        axisAnalysis: EcgComplexAxisAnalysis? = null
    ): EcgMorphologyAnalysis = EcgMorphologyAnalysis.V1(
        listOf(
            EcgMorphologyAnalysis.Element.V1(
                analysisNumber = analysisNumber,
                waveformIndex = waveformIndex,
                selectionRange = selectionRange,
                averaged = averaged,
                ecgComplexes = ecgComplexes,
                axisAnalysis = axisAnalysis
            )
        )
    )

    /**
     * The default markers put P_INI at 10 and P_END at 20, both inside the 50-sample data. The two
     * parameters are fixed at 1.0 and 2.0 and are not measured from the data.
     */
    fun ecgComplex(
        lead: EcgLead = EcgLead.D1,
        data: List<Float> = List(50) { Random.nextFloat() },
        markers: List<EcgComplexMarker> = listOf(
            EcgComplexMarker(EcgComplexMarkerType.P_INI, 10),
            EcgComplexMarker(EcgComplexMarkerType.P_END, 20)
        ),
        parameters: List<EcgComplexParameter> = listOf(
            EcgComplexParameter(EcgComplexParameterType.AMP_P, 1.0F),
            EcgComplexParameter(EcgComplexParameterType.DUR_P, 2.0F)
        )
    ): EcgComplex = EcgComplex.V1(
        lead = lead,
        data = data,
        markers = markers,
        parameters = parameters
    )


    /**
     * ecgRecordId has no default and is stored as examId. The default analysis is
     * ecgReportAnalysis(id), which uses this report's own id, passed or defaulted, as reportId.
     * Kotlin can do this because id is declared before analysis. Conclusion and comments default
     * to empty strings.
     */
    fun ecgReport(
        ecgRecordId: Uuid,
        reportDate: Long = nowUtc(),
        cardiologistId: Uuid? = null,
        conclusion: String = "",
        comments: String = "",
        id: Uuid = Uuid.random(),
        deleted: Boolean = false,
        lastModified: Long = nowUtc(),
        analysis: EcgAnalysis? = ecgReportAnalysis(id),
        extraData: String? = null
    ) = EcgReport(
        examId = ecgRecordId,
        reportDate = reportDate,
        cardiologistId = cardiologistId,
        conclusion = conclusion,
        comments = comments,
        analysis = analysis,
        id = id,
        deleted = deleted,
        lastModified = lastModified,
        serverSyncTime = 0L,
        syncError = null,
        extraData = extraData
    )


    /**
     * recordId has no default; the center's id and name are copied from the DTO, so passing a
     * center keeps both fields consistent.
     */
    fun telemedicineReportRequested(
        id: Uuid = Uuid.random(),
        recordId: Uuid,
        telemedicineCenter: IncloudTelemedicineCenterDTO = incloudTelemedicineCenterDTO(),
        requestDate: Long = nowUtc(),
        isUrgent: Boolean = false,
        serverSyncTime: Long = nowUtc()
    ): TelemedicineReportRequest.Requested {
        // recordType is always ECG_RECORD, whatever record recordId points to.
        return TelemedicineReportRequest.Requested(
            id = id,
            recordType = RecordType.ECG_RECORD,
            recordId = recordId,
            telemedicineCenterId = telemedicineCenter.id,
            telemedicineCenterName = telemedicineCenter.name,
            requestDate = requestDate,
            isUrgent = isUrgent,
            serverSyncTime = serverSyncTime,
            syncError = null
        )
    }

    /**
     * The cancel reason is drawn at random from all enum entries, so tests that depend on the
     * reason must pass one.
     */
    fun telemedicineReportCanceled(
        id: Uuid = Uuid.random(),
        recordId: Uuid,
        telemedicineCenter: IncloudTelemedicineCenterDTO = incloudTelemedicineCenterDTO(),
        requestDate: Long = nowUtc(),
        isUrgent: Boolean = false,
        cardiologist: IncloudCardiologistDTO? = incloudCardiologistDTO(),
        cancelReason: TelemedicineReportRequestCancelReason = TelemedicineReportRequestCancelReason.entries.random(),
        cancelComment: String = "Remote report cancelled by user.",
        cancelDate: Long = nowUtc(),
        serverSyncTime: Long = nowUtc(),
    ): TelemedicineReportRequest.Canceled {
        // With a null cardiologist, analystId and analystName are both null; otherwise they are
        // copied from the DTO.
        return TelemedicineReportRequest.Canceled(
            id = id,
            recordType = RecordType.ECG_RECORD,
            recordId = recordId,
            telemedicineCenterId = telemedicineCenter.id,
            telemedicineCenterName = telemedicineCenter.name,
            requestDate = requestDate,
            isUrgent = isUrgent,
            serverSyncTime = serverSyncTime,
            analystId = cardiologist?.id,
            analystName = cardiologist?.name,
            reason = cancelReason,
            comment = cancelComment,
            cancelDate = cancelDate,
            syncError = null
        )
    }

    /**
     * The return type is the TelemedicineReportRequest supertype, so callers must cast to reach
     * the Reported fields.
     */
    fun telemedicineReportReported(
        id: Uuid = Uuid.random(),
        recordId: Uuid,
        telemedicineCenter: IncloudTelemedicineCenterDTO = incloudTelemedicineCenterDTO(),
        requestDate: Long = nowUtc(),
        isUrgent: Boolean = false,
        cardiologist: IncloudCardiologistDTO? = incloudCardiologistDTO(),
        reportUrl: String = "https://example.com/report.pdf",
        comment: String = "Remote report available for download.",
        conclusion: String = "Remote report concluded.",
        reportDate: Long = nowUtc(),
        chatRoomUrl: String? = null,
        serverSyncTime: Long = nowUtc(),
    ): TelemedicineReportRequest {
        // Unlike the canceled builder, a null cardiologist gives a fresh random analystId and an
        // empty analystName, because both fields are filled through `?:`.
        return TelemedicineReportRequest.Reported(
            id = id,
            recordType = RecordType.ECG_RECORD,
            recordId = recordId,
            telemedicineCenterId = telemedicineCenter.id,
            telemedicineCenterName = telemedicineCenter.name,
            requestDate = requestDate,
            isUrgent = isUrgent,
            serverSyncTime = serverSyncTime,
            url = reportUrl,
            comment = comment,
            conclusion = conclusion,
            analystId = cardiologist?.id ?: Uuid.random(),
            analystName = cardiologist?.name ?: "",
            chatRoomUrl = chatRoomUrl,
            reportDate = reportDate,
            syncError = null
        )
    }

    /**
     * Positional constructor call: id, name, imageUrl, then a literal true that every DTO built
     * here receives.
     */
    fun incloudTelemedicineCenterDTO(
        id: Uuid = Uuid.random(),
        name: String = telemedicineCenterNames.random(),
        imageUrl: String? = null
    ) = IncloudTelemedicineCenterDTO(id, name, imageUrl, true)

    /**
     * The constructor takes isAdmin third, before email, which differs from this parameter order.
     * The registration uses a four-digit number, for example "4821-MG", where veterinarian() uses
     * five digits.
     */
    fun incloudCardiologistDTO(
        id: Uuid = Uuid.random(),
        name: String = veterinarianNames.random(),
        email: String = emails.random(),
        signatureUrl: String? = null,
        isAdmin: Boolean = true,
        professionalRegistration: RegistrationId? = RegistrationId(
            "CRMV",
            "${(1000..9999).random()}-${listOf("SP", "RJ", "MG", "BA").random()}"
        )
    ) = IncloudCardiologistDTO(id, name, isAdmin, email, signatureUrl, professionalRegistration)

    /**
     * Flattens the center and the optional cardiologist into separate fields; with no
     * cardiologist, all four cardiologist fields are null. cancelReason is stored through dbValue,
     * and a null reason stays null. The isCanceled and isReported flags are independent of the
     * cancel and report fields, so the caller sets them to match. The default ecgRecordInfoDTO
     * builds a new establishment, veterinarian and patient on each call.
     */
    fun incloudTelemedicineReportRequestDTO(
        id: Uuid = Uuid.random(),
        telemedicineCenter: IncloudTelemedicineCenterDTO = incloudTelemedicineCenterDTO(),
        cardiologist: IncloudCardiologistDTO? = null,
        chatRoomUrl: String? = null,
        dueDate: Long = nowUtc(),
        urgent: Boolean = false,
        requestDate: Long = nowUtc(),
        organizationName: String? = null,
        isCanceled: Boolean = false,
        cancelReason: TelemedicineReportRequestCancelReason? = null,
        cancelDate: Long? = null,
        cancelComment: String? = null,
        isReported: Boolean = false,
        reportUrl: String? = null,
        reportComment: String? = null,
        reportConclusion: String? = null,
        reportDate: Long? = null,
        isExamInIncloud: Boolean = false,
        serverSyncTime: Long = nowUtc(),
        analysisUrl: String = "",
        ecgRecordInfoDTO: EcgRecordInfoDTO = ecgRecordInfoDTO(),
    ) = IncloudTelemedicineReportRequestDTO(
        id = id,
        telemedicineCenterId = telemedicineCenter.id,
        telemedicineCenterName = telemedicineCenter.name,
        telemedicineCenterImageUrl = telemedicineCenter.imageUrl,
        cardiologistId = cardiologist?.id,
        cardiologistName = cardiologist?.name,
        cardiologistSignatureUrl = cardiologist?.signatureUrl,
        cardiologistProfessionalRegistration = cardiologist?.professionalRegistration,
        chatRoomUrl = chatRoomUrl,
        dueDate = dueDate,
        urgent = urgent,
        requestDate = requestDate,
        organizationName = organizationName,
        isCanceled = isCanceled,
        cancelReason = cancelReason?.dbValue,
        cancelDate = cancelDate,
        cancelComment = cancelComment,
        isReported = isReported,
        reportUrl = reportUrl,
        reportComment = reportComment,
        reportConclusion = reportConclusion,
        reportDate = reportDate,
        isExamInIncloud = isExamInIncloud,
        serverSyncTime = serverSyncTime,
        analysisUrl = analysisUrl,
        ecgRecordInfo = ecgRecordInfoDTO
    )

    /**
     * Each nullable entity is flattened with safe calls, so passing null for one sets all of its
     * fields to null. Gender is stored by dbValue. Because patient() has no owner by default,
     * patientOwnerName is null unless a patient with an owner is passed.
     */
    fun ecgRecordInfoDTO(
        id: Uuid = Uuid.random(),
        organizationId: Uuid = Uuid.random(),
        recordStart: Long = nowUtc(),
        drugs: String? = null,
        comments: String? = null,
        refCode: String? = null,
        dataUrl: String? = null,
        establishment: Establishment? = establishment(),
        responsible: Veterinarian? = veterinarian(),
        patient: Patient? = patient(),
        recordMetadata: String? = null,
    ): EcgRecordInfoDTO = EcgRecordInfoDTO.V1(
        id = id,
        organizationId = organizationId,
        recordStart = recordStart,
        drugs = drugs,
        comments = comments,
        refCode = refCode,
        dataUrl = dataUrl,
        establishmentId = establishment?.id,
        establishmentName = establishment?.name,
        establishmentLogoUrl = establishment?.logoUrl,
        establishmentLegalName = establishment?.legalName,
        establishmentAddress = establishment?.address,
        responsibleId = responsible?.id,
        responsibleName = responsible?.name,
        patientId = patient?.id,
        patientName = patient?.name,
        patientGender = patient?.gender?.dbValue,
        patientSpeciesId = patient?.speciesId,
        patientCustomSpecies = patient?.customSpecies,
        patientBreedId = patient?.breedId,
        patientCustomBreed = patient?.customBreed,
        patientWeight = patient?.weight,
        patientBirthdate = patient?.birthDate,
        patientOwnerName = patient?.ownerName,
        recordMetadata = recordMetadata,
    )

    /**
     * Builds two waveforms by default, each with its own random id.
     */
    fun incloudExamDataInfoApiV1DTO(
        device: IncloudDeviceApiV1DTO = incloudDeviceApiV1DTO(),
        waveforms: List<IncloudWaveformApiV1DTO> = List(2) { incloudWaveformApiV1DTO() }
    ) = IncloudExamDataInfoApiV1DTO(device, waveforms)

    /**
     * Device name, hardware address and firmware version are fixed literals.
     */
    fun incloudDeviceApiV1DTO(
        incloudDeviceName: String = "MONITOR_V2",
        macAddress: String = "00:1A:7D:DA:71:13",
        firmwareVersion: Int = 1
    ) = IncloudDeviceApiV1DTO(incloudDeviceName, macAddress, firmwareVersion)

    /**
     * Lead names come from the names of the entries that EcgLead.getBipolars() returns; the
     * sampling frequency is 500 as an Int.
     */
    fun incloudWaveformApiV1DTO(
        waveformId: Uuid = Uuid.random(),
        samplingFrequency: Int = 500,
        leads: List<String> = EcgLead.getBipolars().map { it.name },
        startTime: Long = nowUtc()
    ) = IncloudWaveformApiV1DTO(waveformId, samplingFrequency, leads, startTime)

    /**
     * The id is a random Uuid turned into a string, and the role is USER, so tests of admin paths
     * must pass a role.
     */
    fun organizationMetadata(
        id: String = Uuid.random().toString(),
        role: RoleInOrganization = RoleInOrganization.USER,
        name: String = establishmentNames.random()
    ): OrganizationMetadata = OrganizationMetadata.V1(id, role, name)

    /**
     * Same layout as organizationMetadata(): a string id, role USER and a pooled name.
     */
    fun telemedicineCenterMetadata(
        id: String = Uuid.random().toString(),
        role: RoleInTelemedicineCenter = RoleInTelemedicineCenter.USER,
        name: String = telemedicineCenterNames.random()
    ): TelemedicineCenterMetadata = TelemedicineCenterMetadata.V1(id, role, name)


    /**
     * recordId is always a fresh random Uuid and has no parameter. dateStarted and
     * dateStartedEpoch are separate literals, and neither is derived from the other. The end date,
     * the establishment and responsible names, the data hash and the data URL are always null.
     */
    fun recordItem(
        type: RecordType,
        species: PatientSpecies? = PatientSpecies.FromDb(1, "Cão"),
        breed: PatientBreed? = PatientBreed.Custom("Special Basset Hound"),
        refCode: String? = "123798",
        dateStarted: String = "12/01/2024",
        ownerName: String? = "Lucas",
        dateStartedEpoch: Long = 1238762L,
        numReports: Int = 1,
        establishmentId: Uuid? = null,
        patientId: Uuid? = null,
        patientName: String = "Beethoven",
        lastModified: Long? = null
    ): RecordItem = RecordItem(
        recordId = Uuid.random(),
        recordType = type,
        refCode = refCode,
        patientId = patientId,
        patientName = patientName,
        ownerName = ownerName,
        species = species,
        breed = breed,
        dateStartedEpoch = dateStartedEpoch,
        dateStarted = dateStarted,
        dateEndEpoch = null,
        establishmentId = establishmentId,
        establishmentName = null,
        responsibleId = null,
        responsibleName = null,
        dataHash = null,
        dataUrl = null,
        numReports = numReports,
        syncError = null,
        lastModified = lastModified
    )

    /**
     * One random int `it` is built into all six name and variant strings, while the id is drawn
     * separately, so the label number and the id differ.
     */
    fun drug() = Random.nextInt().let {
        // Every drug is active and has no classifications, with the UNKNOWN dosage unit.
        Drug(
            id = Random.nextInt(),
            namePT = "Dipirona $it",
            variantsPT = "Dipirona $it",
            nameEN = "Dipirona $it",
            variantsEN = "Dipirona $it",
            nameES = "Dipirona $it",
            variantsES = "Dipirona $it",
            isActive = true,
            classificationIds = emptyList(),
            suggestedDosageUnit = DrugDosageUnit.UNKNOWN
        )
    }

    /**
     * Wraps a fresh drug with an empty list as the second constructor argument.
     */
    fun drugItemSingle() = DrugItem.Single(drug(), emptyList())

    /**
     * Random.nextInt() covers the whole Int range, so coerceIn(0, 5) clamps it to an end: -17
     * gives 0 drugs and 9123 gives 5. Counts from 1 to 4 come only from draws of exactly 1 to 4.
     */
    fun drugItemCombined() = Random.nextInt().let { num ->
        DrugItem.Combined(
            id = num,
            drugs = List(Random.nextInt().coerceIn(0, 5)) { drugItemSingle() },
            name = "Dipironas $num"
        )
    }

    /**
     * Picks a single or a combined item with equal chance through nextBoolean().
     */
    fun drugItem(
    ): DrugItem = if (Random.nextBoolean()) drugItemSingle() else drugItemCombined()

    /**
     * The id becomes its string form, and the username and display name are fixed. The default
     * organization and telemedicine lists hold one entry each, built with role USER.
     */
    fun validAuthentication(
        id: Uuid = Uuid.random(),
        orgs: List<OrganizationMetadata> = listOf(organizationMetadata()),
        telemedCenters: List<TelemedicineCenterMetadata> = listOf(telemedicineCenterMetadata())
    ): Authentication = Authentication.Valid(
        id = id.toString(),
        username = "test.user",
        name = "Test User",
        organizations = orgs,
        telemedicineCenters = telemedCenters,
        accessToken = "",
        refreshToken = "",
        idToken = "",
        expirations = emptyMap()
    )

    /**
     * Only the organization id varies between calls; the name and serial number are fixed.
     */
    fun orgCreationDTO(): OrganizationCreateDTO {
        // Drawn as a Uuid and then turned into a string, because the DTO takes the id as a String.
        val organizationId = Uuid.random()
        // Each call yields a new organization id, so two DTOs from this builder never compare
        // equal on that field.
        return OrganizationCreateDTO(
            organizationId = organizationId.toString(),
            name = "Test Organization",
            serialNumber = "0192938121"
        )
    }

    /**
     * Both ids are fresh random Uuids on each call.
     */
    fun linkWithOtherTelemedicineCentralDTO(): LinkWithOtherTelemedicineCentralDTO {
        // Both fields are passed as Uuid values here, unlike orgCreationDTO, which passes a string
        // id.
        return LinkWithOtherTelemedicineCentralDTO(
            organizationId = Uuid.random(),
            groupId = Uuid.random()
        )
    }

    /**
     * Every field is a fixed literal or null, so each call returns an equal DTO.
     */
    fun asaasCustomerDTO(): AsaasCustomerDTO {
        // The document, phone, address and address number are null, so tests of those fields must
        // build the DTO themselves.
        return AsaasCustomerDTO(
            id = "8299283",
            name = "Test Customer",
            email = "3123122@dasdas.com",
            externalReference = "12345678901",
            document = null,
            phone = null,
            address = null,
            addressNumber = null,
        )
    }

    /**
     * Fixed values: linking is always allowed.
     */
    fun canLinkOrganizationToTelemedicineCentralDTO(): CanLinkOrganizationToTelemedicineCentralDTO {
        // The organization id is a fixed string that is not parsed as a Uuid here.
        return CanLinkOrganizationToTelemedicineCentralDTO(
            organizationId = "d82183192389213",
            canLink = true
        )
    }

    /**
     * Only comments, drugs and recordDate have non-null defaults. Every patient, establishment and
     * telemedicine field starts null, so tests of header rendering must pass each field they
     * check.
     */
    fun ecgAnalysisRecordInfos(
        comments: String = "Example comments",
        drugs: String = "Example Drugs",
        recordDate: Long = nowUtc(),
        refCode: String? = null,
        recordResponsibleName: String? = null,
        reportRequesterName: String? = null,
        patientName: String? = null,
        patientOwnerName: String? = null,
        patientBirthDate: Long? = null,
        patientWeight: Float? = null,
        patientSex: Gender? = null,
        patientSpeciesId: Int? = null,
        patientCustomSpecies: String? = null,
        patientBreedId: Int? = null,
        patientCustomBreed: String? = null,
        establishmentName: String? = null,
        establishmentLegalName: String? = null,
        establishmentLogoUrl: String? = null,
        establishmentAddress: String? = null,
        telemedicineCenterLogoUrl: String? = null
    ) = EcgAnalysisRecordInfos(
        refCode = refCode,
        comments = comments,
        drugs = drugs,
        recordResponsibleName = recordResponsibleName,
        recordDate = recordDate,
        reportRequesterName = reportRequesterName,
        patientName = patientName,
        patientOwnerName = patientOwnerName,
        patientBirthDate = patientBirthDate,
        patientWeight = patientWeight,
        patientSex = patientSex,
        patientSpeciesId = patientSpeciesId,
        patientCustomSpecies = patientCustomSpecies,
        patientBreedId = patientBreedId,
        patientCustomBreed = patientCustomBreed,
        establishmentName = establishmentName,
        establishmentLegalName = establishmentLegalName,
        establishmentLogoUrl = establishmentLogoUrl,
        establishmentAddress = establishmentAddress,
        telemedicineCenterLogoUrl = telemedicineCenterLogoUrl
    )

    /**
     * The default list holds two entries with waveformIndex 0 and 1, both at 500 Hz; the chart
     * frequency is set apart from them.
     */
    fun analysisWaveformsInfos(
        chartSamplingFrequency: Float = 500f,
        analysisWaveformsMetadata: List<AnalysisWaveformMetadata> = List(2) {
            // The list position `it` becomes waveformIndex, so the entries are indexed in order, 0
            // then 1.
            analysisWaveformMetadata(it)
        }
    ) = AnalysisWaveformsInfos(chartSamplingFrequency, analysisWaveformsMetadata)

    /**
     * All seven values go to the constructor by position, in this parameter order. With the
     * defaults, a down-sampling factor of 1 and both start indexes at 0, each entry differs only
     * by waveformIndex and a start time read at call time.
     */
    fun analysisWaveformMetadata(
        waveformIndex: Int = 0,
        samplingFrequency: Float = 500f,
        waveformSize: Int = 1000,
        absoluteStartIndex: Int = 0,
        downSamplingFactor: Int = 1,
        downSampledStartIndex: Int = 0,
        startTime: Long = nowUtc()
    ) = AnalysisWaveformMetadata(
        waveformIndex,
        samplingFrequency,
        waveformSize,
        absoluteStartIndex,
        downSamplingFactor,
        downSampledStartIndex,
        startTime
    )
}
