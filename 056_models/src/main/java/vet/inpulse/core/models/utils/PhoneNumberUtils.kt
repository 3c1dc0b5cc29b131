package vet.inpulse.core.models.utils

/**
 * Joins phone numbers into the single text column that stores them, separated by ",", which is
 * how readers split them back. An empty list is stored as null, so it reads back as an empty list
 * and not as one empty number.
 */
fun serializePhoneNumbers(phoneNumbers: List<String>): String? =
    phoneNumbers.takeIf { it.isNotEmpty() }?.joinToString(",")
