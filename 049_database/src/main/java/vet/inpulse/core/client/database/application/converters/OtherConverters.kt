/*
 * Maps database entities to domain models as extension functions, and for species, breeds, drugs,
 * drug classifications and drug combinations also maps them back. Patient and record list rows map
 * one way only, and each resolves its species and breed either from a custom free-text value or
 * from a stored id with a name localized through StringsRepository. The NIBP pair splits a
 * calculator result into stored values (resultsOnly) and later rebuilds it (withData) by slicing
 * separately stored oscillometry arrays between the saved trim indices.
 */
package vet.inpulse.core.client.database.application.converters

import vet.inpulse.core.client.database.BreedEntity
import vet.inpulse.core.client.database.DrugClassificationEntity
import vet.inpulse.core.client.database.DrugCombinationEntity
import vet.inpulse.core.client.database.DrugEntity
import vet.inpulse.core.client.database.PatientEntityItem
import vet.inpulse.core.client.database.RecordEntityItem
import vet.inpulse.core.client.database.SpeciesEntity
import vet.inpulse.core.models.model.Breed
import vet.inpulse.core.models.model.Drug
import vet.inpulse.core.models.model.DrugCombination
import vet.inpulse.core.models.model.DrugDosageUnit
import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientItem
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.Species
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.core.models.record_data.NibpOscillometryData
import vet.inpulse.core.models.repository.StringsRepository

fun SpeciesEntity.toModel(): Species = Species(
    id = id,
    pt = pt,
    en = en,
    es = es,
    active = active
)

fun Species.toDbEntity(): SpeciesEntity = SpeciesEntity(
    id = id,
    pt = pt,
    en = en,
    es = es,
    active = active
)

fun BreedEntity.toModel(): Breed = Breed(
    id = id,
    speciesId = speciesId,
    pt = pt,
    en = en,
    es = es,
    rawVariants = rawVariants,
    active = active
)

fun Breed.toDbEntity(): BreedEntity = BreedEntity(
    id = id,
    speciesId = speciesId,
    pt = pt,
    en = en,
    es = es,
    rawVariants = rawVariants,
    active = active
)

/**
 * Null names and variants become empty strings, so a later toDbEntity writes "" instead of null.
 * The dosage unit is read with DrugDosageUnit.parse, and the reverse converter writes it with
 * toString, so a unit keeps its value over a round trip only while those two agree.
 */
fun DrugEntity.toModel(): Drug = Drug(
    id = id,
    namePT = pt ?: "",
    variantsPT = variantsPt ?: "",
    nameEN = en ?: "",
    variantsEN = variantsEn ?: "",
    nameES = es ?: "",
    variantsES = variantsEs ?: "",
    isActive = active,
    classificationIds = classification,
    suggestedDosageUnit = DrugDosageUnit.parse(suggestedDosageUnit)
)

fun Drug.toDbEntity(): DrugEntity = DrugEntity(
    id = id,
    pt = namePT,
    variantsPt = variantsPT,
    en = nameEN,
    variantsEn = variantsEN,
    es = nameES,
    variantsEs = variantsES,
    active = isActive,
    classification = classificationIds,
    suggestedDosageUnit = suggestedDosageUnit.toString()
)

/**
 * Null translations become empty strings here, as in the drug mapping, and are written back as "".
 */
fun DrugClassificationEntity.toModel() = Drug.Classification(
    id = id,
    pt = pt ?: "",
    en = en ?: "",
    es = es ?: ""
)

fun Drug.Classification.toDbEntity(): DrugClassificationEntity = DrugClassificationEntity(
    id = id,
    pt = pt,
    en = en,
    es = es
)

fun DrugCombinationEntity.toModel(): DrugCombination = DrugCombination(
    id = id,
    drugIds = drugIds,
    name = name
)

fun DrugCombination.toDbEntity(): DrugCombinationEntity = DrugCombinationEntity(
    id = id,
    drugIds = drugIds,
    name = name
)

/**
 * The species and breed rules here repeat those in the RecordEntityItem converter, so a change to
 * one should be made in both.
 */
fun PatientEntityItem.toModel(r: StringsRepository): PatientItem {
    // A non-blank custom species wins over speciesId. When customSpecies is null or blank and
    // speciesId is null, species is null. For example, customSpecies "  " with speciesId 3 gives
    // FromDb(3, the name that selectLanguage picks from the three translations).
    val species = if (customSpecies.isNullOrBlank()) {
        speciesId?.let {
            PatientSpecies.FromDb(
                it,
                r.selectLanguage(speciesPt, speciesEn, speciesEs)
            )
        }
    } else PatientSpecies.Custom(customSpecies)
    // Breed follows the same precedence as species, and each is resolved on its own. A custom
    // breed can therefore sit beside a database species.
    val breed = if (customBreed.isNullOrBlank()) {
        breedId?.let {
            PatientBreed.FromDb(
                it,
                r.selectLanguage(breedPt, breedEn, breedEs)
            )
        }
    } else PatientBreed.Custom(customBreed)
    // When the joined owner name is null, the name stored on the patient row is used.
    return PatientItem(
        id = patientId,
        name = patientName,
        ownerId = ownerId,
        ownerName = ownerName ?: ownerNameFromPatient,
        species = species,
        breed = breed,
        syncError = patientSyncError,
        lastModified = patientLastModified
    )
}

fun RecordEntityItem.toModel(r: StringsRepository): RecordItem {
    // This uses the same precedence as the patient converter: a non-blank custom value, otherwise
    // the id with a localized name, otherwise null.
    val species = if (customSpecies.isNullOrBlank()) {
        speciesId?.let {
            PatientSpecies.FromDb(
                it,
                r.selectLanguage(speciesPt, speciesEn, speciesEs)
            )
        }
    } else PatientSpecies.Custom(customSpecies)
    val breed = if (customBreed.isNullOrBlank()) {
        breedId?.let {
            PatientBreed.FromDb(
                it,
                r.selectLanguage(breedPt, breedEn, breedEs)
            )
        }
    } else PatientBreed.Custom(customBreed)
    // dateStarted is the recordStart epoch formatted by the repository, and the raw epoch is kept
    // beside it. numReports is the sum of telemed and ECG report counts narrowed to Int, so 2
    // telemed plus 1 ECG gives 3.
    return RecordItem(
        recordId = id,
        recordType = recordType,
        refCode = refCode,
        patientId = patientId,
        patientName = patientName,
        ownerName = ownerName ?: ownerNameFromPatient,
        species = species,
        breed = breed,
        dateStartedEpoch = recordStart,
        dateStarted = r.getDate(recordStart),
        dateEndEpoch = recordEnd,
        establishmentId = establishmentId,
        establishmentName = establishmentName,
        responsibleId = responsibleId,
        responsibleName = responsibleName,
        dataHash = dataHash,
        dataUrl = dataUrl,
        syncError = recordSyncError,
        numReports = (numTelemedReports + numEcgReports).toInt(),
        lastModified = recordLastModified
    )
}

/**
 * Strips the sample arrays, keeping only computed values and indices; a new result is never
 * deleted. withData restores the arrays from oscillometry data stored separately.
 */
fun NibpCalculatorOutput.Success.resultsOnly(): NibpResultElement = NibpResultElement(
    id = id,
    timestamp = measurementTime,
    bloodPressureValues = bloodPressureValues,
    leftTrimIndex = leftTrimIndex,
    calculatedBloodPressureIndexes = calculatedBloodPressureIndexes,
    bloodPressureIndexes = bloodPressureIndexes,
    rightTrimIndex = rightTrimIndex,
    deleted = false,
    pulsePerMinute = pulsePerMinute,
    cuffSize = cuffSize,
    request = request,
    version = algorithmVersion
)

/**
 * deflation, envelope and oscillometry are cut from leftTrimIndex inclusive to rightTrimIndex
 * exclusive, so indices 10 and 250 give 240 samples each. subList throws IndexOutOfBoundsException
 * if either index falls outside an array or left exceeds right. rawBloodPressure and
 * startDeflationIndex are taken whole, not trimmed. The slices are list views over the given
 * arrays, so later writes to those arrays show through.
 */
fun NibpResultElement.withData(oscillometryData: NibpOscillometryData): NibpCalculatorOutput.Success =
    NibpCalculatorOutput.Success(
        id = id,
        measurementTime = timestamp,
        rawBloodPressure = oscillometryData.rawBloodPressure,
        startDeflationIndex = oscillometryData.startDeflationIndex,
        calculatedBloodPressureIndexes = calculatedBloodPressureIndexes,
        leftTrimIndex = leftTrimIndex,
        rightTrimIndex = rightTrimIndex,
        bloodPressureIndexes = bloodPressureIndexes,
        deflation = oscillometryData.deflation.asList().subList(leftTrimIndex, rightTrimIndex),
        envelope = oscillometryData.envelope.asList().subList(leftTrimIndex, rightTrimIndex),
        oscillometry = oscillometryData.oscillometry.asList().subList(leftTrimIndex, rightTrimIndex),
        pulsePerMinute = pulsePerMinute,
        cuffSize = cuffSize,
        request = request,
        algorithmVersion = version
    )
