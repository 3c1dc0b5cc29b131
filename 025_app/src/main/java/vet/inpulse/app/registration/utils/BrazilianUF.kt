package vet.inpulse.app.registration.utils

/**
 * The 27 federative units of Brazil, each with its two-letter code as used in addresses and by
 * the postal-code lookup.
 */
enum class BrazilianUF(val code: String) {
    AC("AC"), AL("AL"), AP("AP"), AM("AM"), BA("BA"), CE("CE"), DF("DF"), ES("ES"), GO("GO"),
    MA("MA"), MT("MT"), MS("MS"), MG("MG"), PA("PA"), PB("PB"), PR("PR"), PE("PE"), PI("PI"),
    RJ("RJ"), RN("RN"), RS("RS"), RO("RO"), RR("RR"), SC("SC"), SP("SP"), SE("SE"), TO("TO");

    companion object {
        /** The unit with this code, ignoring case and surrounding blanks; `null` for any other text. */
        fun fromCode(code: String?): BrazilianUF? {
            val normalized = code?.trim()?.uppercase() ?: return null
            return entries.firstOrNull { it.code == normalized }
        }
    }
}
