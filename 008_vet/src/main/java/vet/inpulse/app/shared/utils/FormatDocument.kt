package vet.inpulse.app.shared.utils

/**
 * A 14-digit document (CNPJ) is shown as XX.XXX.XXX/XXXX-XX; null or blank gives an empty string
 * and anything else is returned unchanged.
 */
fun formatDocument(document: String?): String {
    if (document.isNullOrBlank()) return ""
    // Punctuation is dropped before counting, so an already formatted document is formatted the
    // same way.
    val digits = document.filter { it.isDigit() }
    return if (digits.length == 14) {
        // Example: "12345678000195" becomes "12.345.678/0001-95". A 14-digit input mixed with
        // other characters is rebuilt from its digits alone.
        digits.replace(Regex("(\\d{2})(\\d{3})(\\d{3})(\\d{4})(\\d{2})"), "$1.$2.$3/$4-$5")
    } else document
}
