package vet.inpulse.app.shared.utils

/**
 * Checks the form of an e-mail address: a dot-atom local part of at most 64 characters, "@", and a
 * domain of at least two labels (internationalized domains are checked in their ASCII form).
 */
object EmailValidator {
    private val localPartRegex =
        Regex("^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*$")
    private val domainLabelRegex = Regex("^[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?$")

    fun isValidEmail(email: String): Boolean {
        val at = email.lastIndexOf('@')
        if (at <= 0 || at == email.lastIndex) return false
        val localPart = email.substring(0, at)
        if (localPart.length > 64 || !localPartRegex.matches(localPart)) return false
        // The domain is converted before its length and labels are checked, so an
        // internationalized domain is measured in its ASCII form.
        val domain = toAsciiPlatform(email.substring(at + 1)) ?: return false
        if (domain.length > 253) return false
        val labels = domain.split('.')
        return labels.size >= 2 &&
            labels.all { domainLabelRegex.matches(it) } &&
            labels.last().length >= 2
    }
}
