/*
 * Converts a domain name to ASCII through IDN, returning null whenever conversion throws.
 */
package vet.inpulse.app.shared.utils

import java.net.IDN

internal fun toAsciiPlatform(domain: String): String? = try {
    IDN.toASCII(domain)
} catch (_: Exception) {
    null
}
