package vet.inpulse.core.client.apis.incloud

/**
 * Serialization matches constant names, not value; each value repeats its name.
 */
enum class ExamStatusEnum(val value: String) {
    /**
     * Exame laudado
     */
    REPORTED("REPORTED"),

    /**
     * Exame cancelado
     */
    CANCELED("CANCELED"),

    /**
     * Exame aguardando
     */
    WAITING("WAITING"),
}
