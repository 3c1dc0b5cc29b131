/*
 * Supplies the Spanish text for report labels and model enum values by implementing
 * InternationalizedEnums as a stateless singleton. The get method maps each CommonStrings key to a
 * fixed literal. Each enum-specific method maps one model enum to its literal and sends its
 * UNKNOWN case back through get(CommonStrings.UNKNOWN), so the text "Desconocido" is written only
 * once. Nothing is stored between calls, so the methods can be called in any order and from any
 * thread.
 */
package vet.inpulse.core.models.repository.internationalization.languages

import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.Hydration
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.model.Pain
import vet.inpulse.core.models.model.PatientState
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.model.Ventilation
import vet.inpulse.core.models.repository.internationalization.CommonStrings
import vet.inpulse.core.models.repository.internationalization.InternationalizedEnums

/**
 * Holds no fields, so every override is a pure lookup that returns the same string for the same
 * input.
 */
object Spanish : InternationalizedEnums
{
	// The when is used as an expression and has no else branch, so the Kotlin compiler requires
	// every CommonStrings constant to be listed; adding a constant to CommonStrings breaks
	// compilation here until a Spanish string is added.
	override fun get(key: CommonStrings): String
	{
		return when (key)
		{
			CommonStrings.IDENTIFICATION -> "Identificación"
			CommonStrings.PRE_EVAL -> "Evaluación Preanestésica"
			CommonStrings.PROTOCOL -> "Protocolo"
			CommonStrings.POST_PROCEDURE -> "Postoperatorio"
			CommonStrings.RESPONSIBLE -> "Responsable"
			CommonStrings.PATIENT -> "Paciente"
			CommonStrings.OWNER -> "Dueño"
			CommonStrings.SURGEON -> "Cirujano"
			CommonStrings.AUXILIARS -> "Asistentes"
			CommonStrings.PROCEDURE -> "Procedimiento"
			CommonStrings.CLASSIFICATION_ASA -> "ASA"
			CommonStrings.STATE -> "Estado"
			CommonStrings.PAIN -> "Dolor"
			CommonStrings.TEMPERATURE -> "Temperatura"
			// Abbreviated label; the HR key further down returns the same "FC" text, so the two
			// keys render identically.
			CommonStrings.CARDIAC_FREQUENCY -> "FC"
			CommonStrings.RESPIRATORY_FREQUENCY -> "FR"
			CommonStrings.FASTING -> "Ayuno"
			CommonStrings.HYDRATION -> "Hidratación"
			CommonStrings.TPC -> "TLC"
			CommonStrings.DRUGS_IN_COURSE -> "Medicamentos en uso"
			CommonStrings.EXAMS -> "Exámenes"
			CommonStrings.ANESTHESIA_START -> "Inicio de la anestesia"
			CommonStrings.ANESTHESIA_END -> "Fin de la anestesia"
			CommonStrings.VENTILATION -> "Ventilación"
			CommonStrings.MPA -> "MPA"
			CommonStrings.INDUCTION -> "Inducción"
			CommonStrings.REGIONAL_BLOCK -> "Bloque regional"
			CommonStrings.COMMENTS -> "Comentarios"
			CommonStrings.DRUGS -> "Medicamentos"
			CommonStrings.AND -> "y"
			CommonStrings.HOURS -> "horas"
			CommonStrings.TITLE_RESULTS -> "RESULTADOS"
			CommonStrings.NIBP_TITLE -> "Informe de presión arterial"
			CommonStrings.NIBP_SUBTITLE -> "Método de medida: Oscilometría de alta definición"
			CommonStrings.GENERATED_IN -> "Generado el"
			CommonStrings.YEAR -> "año"
			CommonStrings.YEARS -> "años"
			CommonStrings.MONTH -> "mes"
			CommonStrings.MONTHS -> "meses"
			CommonStrings.UNKNOWN -> "Desconocido"
			CommonStrings.HR -> "FC"
			CommonStrings.SPO2 -> "Spo2"
			CommonStrings.P_SYS -> "P sistólica"
			CommonStrings.P_MEAN -> "P media"
			CommonStrings.P_DIA -> "P diastólica"
			CommonStrings.INCIDENTS -> "Incidentes"
			CommonStrings.SYSTOLIC -> "Sistólica"
			CommonStrings.DIASTOLIC -> "Diastólica"
			CommonStrings.MEAN -> "Media"
			CommonStrings.ARTERIAL_PRESSURE -> "Presión Arterial"
			CommonStrings.OSCILLOMETRIC_CURVE -> "Curva Oscilométrica"
			CommonStrings.CONCLUSIONS -> "Conclusiones"
			CommonStrings.MEASUREMENT -> "Medición"
			CommonStrings.SYSTOLIC_PRESSURE -> "Presión sistólica"
			CommonStrings.DIASTOLIC_PRESSURE -> "Presión diastólica"
			CommonStrings.MEAN_PRESSURE -> "Presión media"
			CommonStrings.ETCO2 -> "CO2 espiratorio final"
			CommonStrings.RESPIRATION_RATE -> "Ritmo respiratorio"
			CommonStrings.CHARGING -> "Cargando"
			CommonStrings.AT_TIME -> "a las"
			CommonStrings.ECG_REPORT -> "Informe de ECG"
			CommonStrings.REFERENCE_CODE -> "Código de referencia"
			CommonStrings.DATE -> "Fecha"
			CommonStrings.REQUESTER -> "Solicitante"
			CommonStrings.CARDIOLOGIST -> "Cardiólogo(a)"
			CommonStrings.NAME -> "Nombre"
			CommonStrings.AGE -> "Edad"
			CommonStrings.WEIGHT -> "Peso"
			CommonStrings.SPECIES -> "Especies"
			CommonStrings.BREED -> "Raza"
			CommonStrings.OBSERVED_PARAMETERS -> "Parámetros observados"
			CommonStrings.GENDER -> "Género"
			CommonStrings.CARDIOLOGIST_REGISTRY -> "Registro de cardiólogos"
		}
	}
	
	// Nullable input: both null and Gender.UNKNOWN return get(CommonStrings.UNKNOWN), which is
	// "Desconocido", instead of throwing. This wording (MALE gives "Macho") is kept separate from
	// humanGender's wording.
	override fun gender(gender: Gender?): String
	{
		return when (gender)
		{
			Gender.MALE -> "Macho"
			Gender.FEMALE -> "Hembra"
			Gender.UNKNOWN, null -> get(CommonStrings.UNKNOWN)
		}
	}
	
	// A second gender wording beside gender(); MALE gives "Masculino" here instead of "Macho".
	// Null and UNKNOWN fall back to the shared unknown text.
	override fun humanGender(gender: Gender?): String
	{
		return when (gender)
		{
			Gender.MALE -> "Masculino"
			Gender.FEMALE -> "Feminino"
			Gender.UNKNOWN, null -> get(CommonStrings.UNKNOWN)
		}
	}
	
	// Returns short state words rather than full phrases; for example, SEVERELY_DEHYDRATED gives
	// only "Grave". Null and UNKNOWN return "Desconocido".
	override fun hydration(hydration: Hydration?): String
	{
		return when (hydration)
		{
			Hydration.NORMAL -> "Normal"
			Hydration.DEHYDRATED -> "Deshidratado"
			Hydration.SEVERELY_DEHYDRATED -> "Grave"
			Hydration.UNKNOWN, null -> get(CommonStrings.UNKNOWN)
		}
	}
	
	// Returns severity words only: for example, MILD_PAIN gives "Leve", and the word "Dolor"
	// appears only in NO_PAIN's "Sin dolor". Null and UNKNOWN fall back to get.
	override fun pain(pain: Pain?): String
	{
		return when (pain)
		{
			Pain.NO_PAIN -> "Sin dolor"
			Pain.MILD_PAIN -> "Leve"
			Pain.MODERATE_PAIN -> "Moderado"
			Pain.SEVERE_PAIN -> "Intenso"
			Pain.UNKNOWN, null -> get(CommonStrings.UNKNOWN)
		}
	}
	
	// The returned adjectives differ in grammatical ending: CONTROLLED gives "Controlada", while
	// the other two end in "-o". Null and UNKNOWN give "Desconocido".
	override fun ventilation(ventilation: Ventilation?): String
	{
		return when (ventilation)
		{
			Ventilation.SPONTANEOUS -> "Espontáneo"
			Ventilation.ASSISTED -> "Asistido"
			Ventilation.CONTROLLED -> "Controlada"
			Ventilation.UNKNOWN, null -> get(CommonStrings.UNKNOWN)
		}
	}
	
	// Maps each of the six known states to one adjective, and null or UNKNOWN to the shared
	// unknown text.
	override fun patientState(state: PatientState?): String
	{
		return when (state)
		{
			PatientState.DEPRESSED -> "Depresivo"
			PatientState.CALM -> "Tranquilo"
			PatientState.ALERT -> "Alerta"
			PatientState.AGITATED -> "Agitado"
			PatientState.AGGRESSIVE -> "Agresivo"
			PatientState.EXCITED -> "Emocionado"
			PatientState.UNKNOWN, null -> get(CommonStrings.UNKNOWN)
		}
	}
	
	// Unlike the methods above, this parameter is non-null, so there is no null branch;
	// KnownSpecies.UNKNOWN still goes through get for the common unknown text.
	override fun knownSpecies(knownSpecies: KnownSpecies): String
	{
		return when (knownSpecies)
		{
			KnownSpecies.DOG -> "Perro"
			KnownSpecies.CAT -> "Gato"
			KnownSpecies.HORSE -> "Caballo"
			KnownSpecies.MUSTELINA -> "Mustela"
			KnownSpecies.RODENT -> "Roedor"
			KnownSpecies.UNKNOWN -> get(CommonStrings.UNKNOWN)
		}
	}
	
	// Non-null input; the exhaustive when means a new MonitorEventType constant must get a Spanish
	// string here before the code compiles.
	override fun monitorEventType(monitorEventType: MonitorEventType): String
	{
		return when (monitorEventType)
		{
			MonitorEventType.CUSTOM -> "Personalizado"
			MonitorEventType.SURGERY_START -> "Inicio de la cirugía"
			MonitorEventType.SURGERY_END -> "Fin de la cirugía"
			MonitorEventType.DEATH -> "Muerte"
			MonitorEventType.UNKNOWN -> get(CommonStrings.UNKNOWN)
		}
	}
	
	// Non-null input; NIBP_RECORD is shown with the Spanish abbreviation "PANI", while ECG keeps
	// the same letters in both languages.
	override fun recordType(recordType: RecordType): String
	{
		return when (recordType)
		{
			RecordType.ANESTHETIC_RECORD -> "Anestesia"
			RecordType.NIBP_RECORD -> "PANI"
			RecordType.ECG_RECORD -> "ECG"
			RecordType.UNKNOWN -> get(CommonStrings.UNKNOWN)
		}
	}
}
