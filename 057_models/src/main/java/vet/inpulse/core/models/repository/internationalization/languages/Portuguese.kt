/*
 * Supplies Portuguese display text for the model enums and for the shared CommonStrings labels,
 * through the InternationalizedEnums contract. Each enum method maps a value to a fixed literal
 * with an exhaustive when expression. Every UNKNOWN case, and null where the parameter is
 * nullable, is routed through get(CommonStrings.UNKNOWN), so all of them read "Desconhecido" from
 * one place. The object holds no state, so its methods can be called in any order.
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
 * A singleton object, so every caller shares this one instance and its methods return the same
 * text for the same input.
 */
object Portuguese : InternationalizedEnums {
    /**
     * gender gives the Portuguese terms used for animals ("Macho"/"Fêmea"), while humanGender
     * below gives the terms used for people ("Masculino"/"Feminino"), so the two must not be
     * swapped.
     */
    override fun gender(gender: Gender?) = when (gender) {
        Gender.MALE -> "Macho"
        Gender.FEMALE -> "Fêmea"
        // Null shares the UNKNOWN branch, so a missing value prints exactly like an explicit
        // unknown; editing the UNKNOWN entry in get changes this output too.
        Gender.UNKNOWN, null -> get(CommonStrings.UNKNOWN)
    }

    override fun humanGender(gender: Gender?) = when (gender) {
        Gender.MALE -> "Masculino"
        Gender.FEMALE -> "Feminino"
        Gender.UNKNOWN, null -> get(CommonStrings.UNKNOWN)
    }

    override fun hydration(hydration: Hydration?) = when (hydration) {
        Hydration.NORMAL -> "Normal"
        Hydration.DEHYDRATED -> "Desidratado"
        Hydration.SEVERELY_DEHYDRATED -> "Severa"
        Hydration.UNKNOWN, null -> get(CommonStrings.UNKNOWN)
    }

    override fun pain(pain: Pain?) = when (pain) {
        Pain.NO_PAIN -> "Sem dor"
        Pain.MILD_PAIN -> "Leve"
        Pain.MODERATE_PAIN -> "Moderada"
        Pain.SEVERE_PAIN -> "Intensa"
        Pain.UNKNOWN, null -> get(CommonStrings.UNKNOWN)
    }

    override fun ventilation(ventilation: Ventilation?) = when (ventilation) {
        Ventilation.SPONTANEOUS -> "Espontânea"
        Ventilation.ASSISTED -> "Assistida"
        Ventilation.CONTROLLED -> "Controlada"
        Ventilation.UNKNOWN, null -> get(CommonStrings.UNKNOWN)
    }

    override fun patientState(state: PatientState?) = when (state) {
        PatientState.DEPRESSED -> "Depressivo"
        PatientState.CALM -> "Calmo"
        PatientState.ALERT -> "Alerta"
        PatientState.AGITATED -> "Agitado"
        PatientState.AGGRESSIVE -> "Agressivo"
        PatientState.EXCITED -> "Excitado"
        PatientState.UNKNOWN, null -> get(CommonStrings.UNKNOWN)
    }

    /**
     * The parameter is non-null, so there is no null branch. Because the when is an exhaustive
     * expression over the enum, adding a KnownSpecies constant stops compilation until it gets a
     * branch here.
     */
    override fun knownSpecies(knownSpecies: KnownSpecies) = when (knownSpecies) {
        KnownSpecies.UNKNOWN -> get(CommonStrings.UNKNOWN)
        KnownSpecies.DOG -> "Cão"
        KnownSpecies.CAT -> "Gato"
        KnownSpecies.HORSE -> "Cavalo"
        KnownSpecies.MUSTELINA -> "Mustela"
        KnownSpecies.RODENT -> "Roedor"
    }

    /**
     * Same exhaustive pattern as knownSpecies: a new MonitorEventType constant needs a literal
     * here before the build succeeds.
     */
    override fun monitorEventType(monitorEventType: MonitorEventType) = when (monitorEventType) {
        MonitorEventType.UNKNOWN -> get(CommonStrings.UNKNOWN)
        MonitorEventType.CUSTOM -> "Personalizado"
        MonitorEventType.SURGERY_START -> "Início da cirurgia"
        MonitorEventType.SURGERY_END -> "Fim da cirurgia"
        MonitorEventType.DEATH -> "Óbito"
    }

    /**
     * The same holds for RecordType: each constant needs its own label here.
     */
    override fun recordType(recordType: RecordType) = when (recordType) {
        RecordType.UNKNOWN -> get(CommonStrings.UNKNOWN)
        RecordType.ANESTHETIC_RECORD -> "Anestesia"
        RecordType.NIBP_RECORD -> "PANI"
        RecordType.ECG_RECORD -> "ECG"
    }

    /**
     * This is the central lookup for the shared labels, and the enum methods above depend on its
     * UNKNOWN entry. It is exhaustive over CommonStrings, so every new key needs a Portuguese
     * entry here. It never calls back into the enum methods, so no call cycle arises.
     */
    override fun get(key: CommonStrings) = when (key) {
        CommonStrings.IDENTIFICATION -> "Identificação"
        CommonStrings.PRE_EVAL -> "Avaliação Pré-Anestésica"
        CommonStrings.PROTOCOL -> "Protocolo"
        CommonStrings.POST_PROCEDURE -> "Pós Operatório"
        CommonStrings.RESPONSIBLE -> "Responsável"
        CommonStrings.PATIENT -> "Paciente"
        CommonStrings.OWNER -> "Tutor"
        CommonStrings.SURGEON -> "Cirurgião"
        CommonStrings.AUXILIARS -> "Auxiliar(es)"
        CommonStrings.PROCEDURE -> "Procedimento"
        CommonStrings.CLASSIFICATION_ASA -> "ASA"
        CommonStrings.STATE -> "Estado"
        CommonStrings.PAIN -> "Dor"
        CommonStrings.TEMPERATURE -> "Temperatura"
        // CARDIAC_FREQUENCY and HR are separate keys but both return "FC", so either key renders
        // the same text.
        CommonStrings.CARDIAC_FREQUENCY -> "FC"
        CommonStrings.RESPIRATORY_FREQUENCY -> "FR"
        CommonStrings.FASTING -> "Jejum"
        CommonStrings.HYDRATION -> "Hidratação"
        CommonStrings.TPC -> "TPC"
        CommonStrings.DRUGS_IN_COURSE -> "Medicamentos em curso"
        CommonStrings.EXAMS -> "Exames"
        CommonStrings.ANESTHESIA_START -> "Início da anestesia"
        CommonStrings.ANESTHESIA_END -> "Fim da anestesia"
        CommonStrings.VENTILATION -> "Ventilação"
        CommonStrings.MPA -> "MPA"
        CommonStrings.INDUCTION -> "Indução"
        CommonStrings.REGIONAL_BLOCK -> "Bloqueio Regional"
        CommonStrings.COMMENTS -> "Comentários"
        CommonStrings.DRUGS -> "Medicamentos"
        CommonStrings.AND -> "e"
        CommonStrings.HOURS -> "horas"
        CommonStrings.TITLE_RESULTS -> "RESULTADOS"
        CommonStrings.NIBP_TITLE -> "Relatório de Pressão Arterial"
        CommonStrings.NIBP_SUBTITLE -> "Método de aferição: Oscilometria de Alta Definição"
        CommonStrings.GENERATED_IN -> "Gerado em"
        // One fixed form is returned per key, with no pluralisation here. YEAR always gives "ano"
        // and YEARS always gives "anos", whatever number appears beside them, and MONTH and MONTHS
        // work the same way.
        CommonStrings.YEAR -> "ano"
        CommonStrings.YEARS -> "anos"
        CommonStrings.MONTH -> "mês"
        CommonStrings.MONTHS -> "meses"
        // This literal is the text behind every UNKNOWN and null branch in the enum methods above.
        CommonStrings.UNKNOWN -> "Desconhecido"
        CommonStrings.HR -> "FC"
        CommonStrings.SPO2 -> "Spo2"
        CommonStrings.P_SYS -> "P sistólica"
        CommonStrings.P_MEAN -> "P média"
        CommonStrings.P_DIA -> "P diastólica"
        CommonStrings.INCIDENTS -> "Intercorrências"
        CommonStrings.SYSTOLIC -> "Sistólica"
        CommonStrings.DIASTOLIC -> "Diastólica"
        CommonStrings.MEAN -> "Média"
        CommonStrings.ARTERIAL_PRESSURE -> "Pressão Arterial"
        CommonStrings.OSCILLOMETRIC_CURVE -> "Curva Oscilométrica"
        CommonStrings.CONCLUSIONS -> "Conclusões"
        CommonStrings.MEASUREMENT -> "Aferição"
        CommonStrings.SYSTOLIC_PRESSURE -> "Pressão Sistólica"
        CommonStrings.DIASTOLIC_PRESSURE -> "Pressão Diastólica"
        CommonStrings.MEAN_PRESSURE -> "Pressão Média"
        // ETCO2 gets a descriptive phrase rather than its abbreviation, unlike keys such as MPA
        // and TPC, which return their abbreviation unchanged.
        CommonStrings.ETCO2 -> "CO2 expirado"
        CommonStrings.RESPIRATION_RATE -> "Frequência Respiratória"
        CommonStrings.CHARGING -> "Carregando"
        CommonStrings.AT_TIME -> "às"
        CommonStrings.ECG_REPORT -> "Laudo de eletrocardiograma"
        CommonStrings.REFERENCE_CODE -> "Código de referência"
        CommonStrings.DATE -> "Data"
        CommonStrings.REQUESTER -> "Solicitante"
        CommonStrings.CARDIOLOGIST -> "Cardiologista"
        CommonStrings.NAME -> "Nome"
        CommonStrings.AGE -> "Idade"
        CommonStrings.WEIGHT -> "Peso"
        CommonStrings.SPECIES -> "Espécie"
        CommonStrings.BREED -> "Raça"
        CommonStrings.OBSERVED_PARAMETERS -> "Parâmetros observados"
        CommonStrings.GENDER -> "Sexo"
        CommonStrings.CARDIOLOGIST_REGISTRY -> "CRMV"
    }
}
