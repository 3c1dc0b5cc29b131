/*
 * Turns model values, timestamps, durations and battery readings into display strings in the
 * language chosen by the current locale. A mutable locale flow feeds a derived language flow, and
 * each lookup reads language.value at call time, so text built after changeLocale follows the new
 * language. Values with per-language wording go through an InternationalizedEnums object picked
 * per language. Models carrying pt/en/es fields are read directly instead. The field-picking and
 * date formatting functions return an empty string for null input.
 */
package vet.inpulse.core.models.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.ExperimentalTime
import kotlinx.datetime.TimeZone
import vet.inpulse.core.models.model.ASA
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.Breed
import vet.inpulse.core.models.model.Drug
import vet.inpulse.core.models.model.DrugItem
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.Hydration
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.model.Pain
import vet.inpulse.core.models.model.PatientState
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.model.Species
import vet.inpulse.core.models.model.Ventilation
import vet.inpulse.core.models.repository.internationalization.ApplicationErrorType
import vet.inpulse.core.models.repository.internationalization.CommonStrings
import vet.inpulse.core.models.repository.internationalization.InternationalizedEnums
import vet.inpulse.core.models.repository.internationalization.languages.English
import vet.inpulse.core.models.repository.internationalization.languages.Portuguese
import vet.inpulse.core.models.repository.internationalization.languages.Spanish
import vet.inpulse.core.models.utils.AvailableLanguage
import vet.inpulse.shared.models.Locale
import vet.inpulse.shared.utils.DateTimeFormatStyle
import vet.inpulse.shared.utils.formatAsDate
import vet.inpulse.shared.utils.formatAsTime
import vet.inpulse.shared.utils.getPeriodBetween
import vet.inpulse.shared.utils.toString

class StringsRepository(
    locale: Locale,
) {
    /**
     * Has no dispatcher, so the coroutine that keeps language current runs on Dispatchers.Default;
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private val _locale: MutableStateFlow<Locale> = MutableStateFlow(locale)
    val locale: StateFlow<Locale> = _locale.asStateFlow()
    /**
     * The initial value is computed synchronously from the constructor locale, so language.value
     * is valid before the mapping coroutine first runs. After a locale change, language.value is
     * set by that coroutine, so it can briefly report the old language while _locale.value, used
     * by getDate, already holds the new one.
     */
    val language: StateFlow<AvailableLanguage> = _locale.map { getAvailableLanguage(it) }
        .stateIn(scope, SharingStarted.Eagerly, getAvailableLanguage(locale))

    fun changeLocale(newLocale: Locale) {
        // StateFlow ignores a value equal to the current one, so passing the same locale again
        // emits nothing downstream.
        _locale.update { newLocale }
    }

    /**
     * Only the language field is compared; any language other than pt, es or en falls back to PT.
     */
    fun getAvailableLanguage(locale: Locale): AvailableLanguage {
        return when (locale.language) {
            Locale("pt").language -> AvailableLanguage.PT
            Locale("es").language -> AvailableLanguage.ES
            Locale("en").language -> AvailableLanguage.EN
            else -> AvailableLanguage.PT
        }
    }

    /**
     * The when is exhaustive over AvailableLanguage, so a new language needs a branch here and in
     * every other language switch below.
     */
    private fun getEnumTranslation(): InternationalizedEnums = when (language.value) {
        AvailableLanguage.PT -> Portuguese
        AvailableLanguage.EN -> English
        AvailableLanguage.ES -> Spanish
    }

    /**
     * Years come first, with months joined by the translated AND word. For example, a 1 year 3
     * month period gives "1 YEAR AND 3 MONTHS" in the current language, and 0 years 4 months gives
     * "4 MONTHS". A period under one month gives an empty string.
     */
    @OptIn(ExperimentalTime::class)
    fun getAge(birthdate: Long, refDate: Long = Clock.System.now().toEpochMilliseconds()): String {
        val (years, months) = getPeriodBetween(birthdate, refDate)
        val age = buildString {
            if (years > 0) {
                append(years)
                append(" ")
                append(if (years == 1) get(CommonStrings.YEAR) else get(CommonStrings.YEARS))
                if (months > 0) {
                    append(" ${get(CommonStrings.AND)} ")
                    appendMonths(months)
                }
            } else if (months > 0) {
                appendMonths(months)
            }
        }
        return age
    }

    /**
     * Reads the locale directly rather than the language, so date patterns follow the full locale
     * while the words come from the language.
     */
    fun getDate(
        msSinceEpoch: Long?,
        timeZone: TimeZone = TimeZone.currentSystemDefault(),
        formatStyle: DateTimeFormatStyle = DateTimeFormatStyle.SHORT,
    ): String = msSinceEpoch?.let {
        msSinceEpoch.formatAsDate(
            locale = _locale.value,
            formatStyle = formatStyle,
            timeZone = timeZone
        )
    } ?: ""

    /**
     * Unlike getDate, no locale is passed here.
     */
    fun getTime(
        msSinceEpoch: Long?,
        timeZone: TimeZone = TimeZone.currentSystemDefault(),
    ): String = msSinceEpoch?.let { msSinceEpoch.formatAsTime(timeZone = timeZone) } ?: ""

    /**
     * Hours are the whole remaining hours and are neither padded nor capped. Minutes and seconds
     * are always two digits, and sub-second parts are dropped. For example, 3725 s gives "1:02:05"
     * and 65 s gives "01:05".
     */
    @OptIn(ExperimentalTime::class, ExperimentalStdlibApi::class)
    fun getTime(duration: Duration) = buildString {
        duration.toComponents { hours, minutes, seconds, _ ->
            if (hours > 0) {
                append(hours)
                append(":")
            }
            append(minutes.withTwoDigits())
            append(":")
            append(seconds.withTwoDigits())
        }
    }

    /**
     * Date and time use the same timezone. For example, a SHORT style gives "date AT_TIME time",
     * while ULTRA_SHORT drops the connecting word and gives "date time".
     */
    fun getDateAtTime(msSinceEpoch: Long?, timeZone: TimeZone = TimeZone.currentSystemDefault(), formatStyle: DateTimeFormatStyle = DateTimeFormatStyle.SHORT): String =
        msSinceEpoch?.let {
            buildString {
                append(getDate(it, timeZone = timeZone, formatStyle = formatStyle))
                append(" ")
                if (formatStyle != DateTimeFormatStyle.ULTRA_SHORT) {
                    append(get(CommonStrings.AT_TIME))
                    append(" ")
                }
                append(getTime(it, timeZone))
            }
        } ?: ""

    fun getGender(gender: Gender?) = getEnumTranslation().gender(gender)

    fun getHumanGender(gender: Gender?) = getEnumTranslation().humanGender(gender)

    /**
     * A missing translation for the current language yields an empty string, not a fallback to
     * another language.
     */
    fun getSpecies(species: Species?): String =
        when (language.value) {
            AvailableLanguage.PT -> species?.pt
            AvailableLanguage.EN -> species?.en
            AvailableLanguage.ES -> species?.es
        } ?: ""

    /**
     * Generic form of the same per-language pick, for callers holding three loose strings.
     */
    fun selectLanguage(pt: String?, en: String?, es: String?): String =
        when (language.value) {
            AvailableLanguage.PT -> pt
            AvailableLanguage.EN -> en
            AvailableLanguage.ES -> es
        } ?: ""

    fun getBreed(breed: Breed?): String =
        when (language.value) {
            AvailableLanguage.PT -> breed?.pt
            AvailableLanguage.EN -> breed?.en
            AvailableLanguage.ES -> breed?.es
        } ?: ""

    /**
     * Drops every entry equal to the current-language name, duplicates included, and joins the
     * rest with the default ", " separator.
     */
    fun getBreedVariations(breed: Breed?): String =
        breed?.allNames?.filter {
            it != getBreed(breed)
        }?.joinToString() ?: ""

    fun getClassificationASA(asa: ASA?) = getEnumTranslation().asaClassification(asa)

    fun getHydration(hydration: Hydration?) = getEnumTranslation().hydration(hydration)

    fun getPain(pain: Pain?) = getEnumTranslation().pain(pain)

    fun getVentilation(ventilation: Ventilation?) = getEnumTranslation().ventilation(ventilation)

    fun getPatientState(state: PatientState?) = getEnumTranslation().patientState(state)

    fun getRecordType(recordType: RecordType) = getEnumTranslation().recordType(recordType)

    fun getDrugName(drug: Drug?) = when (language.value) {
        AvailableLanguage.PT -> drug?.namePT
        AvailableLanguage.EN -> drug?.nameEN
        AvailableLanguage.ES -> drug?.nameES
    } ?: ""

    fun getDrugVariants(drug: Drug?) = when (language.value) {
        AvailableLanguage.PT -> drug?.variantsPT
        AvailableLanguage.EN -> drug?.variantsEN
        AvailableLanguage.ES -> drug?.variantsES
    } ?: ""

    /**
     * An unnamed combination shows its components, for example "A + B", each in the current
     * language.
     */
    fun getDrugName(drugItem: DrugItem?) = when (drugItem) {
        is DrugItem.Combined -> drugItem.name ?: drugItem.getAllDrugNames()
        is DrugItem.Single -> getDrugName(drugItem.drug)
        null -> ""
    }

    fun getDrugVariants(drugItem: DrugItem?) = when (drugItem) {
        is DrugItem.Single -> getDrugVariants(drugItem.drug)
        // A named combination lists its component drugs as variants; an unnamed one already shows them as its name
        is DrugItem.Combined -> if (drugItem.name != null) drugItem.getAllDrugNames() else ""
        null -> ""
    }

    fun getDrugClassification(drugClassification: Drug.Classification?) = when (language.value) {
        AvailableLanguage.PT -> drugClassification?.pt
        AvailableLanguage.EN -> drugClassification?.en
        AvailableLanguage.ES -> drugClassification?.es
    } ?: ""

    /**
     * Lets callers write repo[CommonStrings.X] for fixed UI words.
     */
    operator fun get(key: CommonStrings) = getEnumTranslation()[key]

    /**
     * The " kg" suffix is fixed and not translated.
     */
    fun getWeight(weight: Float?) = weight?.let { it.toString(1) + " kg" } ?: ""

    /**
     * Each component name goes through the single-drug lookup, so a component without a name for
     * the current language contributes an empty segment between the separators.
     */
    private fun DrugItem.Combined.getAllDrugNames() = drugs.joinToString(" + ") { drug -> getDrugName(drug.drug) }

    fun getKnownSpecies(knownSpecies: KnownSpecies) = getEnumTranslation().knownSpecies(knownSpecies)

    operator fun get(error: ApplicationErrorType) = getEnumTranslation()[error]

    /**
     * Not charging with 80% charge and 135 minutes gives "80% - 2h15m". Minutes are not padded, so
     * 65 minutes gives "1h5m". While charging, the translated CHARGING word replaces the duration,
     * and a null reading gives the UNKNOWN word.
     */
    fun getBatteryInfoString(batteryInfo: BatteryInfoModel?): String {
        return if (batteryInfo != null) {
            buildString {
                append(batteryInfo.charge)
                append("% - ")
                if (batteryInfo.isCharging) {
                    append(getEnumTranslation()[CommonStrings.CHARGING])
                } else {
                    val hours = batteryInfo.durationInMinutes / 60
                    val minOfHour = batteryInfo.durationInMinutes % 60
                    append(hours)
                    append("h")
                    append(minOfHour)
                    append("m")
                }
            }
        } else {
            getEnumTranslation()[CommonStrings.UNKNOWN]
        }
    }

    fun getMonitorEventType(event: MonitorEventType): String = getEnumTranslation().monitorEventType(event)

    /**
     * The singular word is used only for exactly 1, and 0 takes the plural, though getAge never
     * passes 0.
     */
    private fun StringBuilder.appendMonths(month: Int) {
        append(month)
        append(" ")
        append(if (month == 1) get(CommonStrings.MONTH) else get(CommonStrings.MONTHS))
    }

    /**
     * Keeps the last two digits and left-pads with zero, so 5 gives "05" and 59 stays "59". This
     * is sufficient because minutes and seconds from toComponents stay below 60.
     */
    private fun Int.withTwoDigits() = toString().takeLast(2).padStart(2, '0')
}
