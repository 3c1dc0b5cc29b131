/*
 * String helpers for Compose text, character comparison, and converting floats to and from
 * input-field text.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString

fun String.toAnnotatedString(): AnnotatedString = buildAnnotatedString { append(this@toAnnotatedString) }

fun String.findDifferenceTo(string: String): Char?{
    var value = 0
    // XOR over every char code in both strings cancels shared characters in any order, so "abc"
    // against "ab" leaves 'c', and equal or reordered strings give 0 and return null.
    for(i in 0..<length) value = value xor this[i].code
    for(i in 0..<string.length) value = value xor string[i].code
    return if(value != 0) value.toChar() else null
}

/**
 * Whole values drop the fraction, so 2.0f gives "2", 2.5f gives "2.5" and null gives an empty
 * string.
 */
fun Float?.toInputString(): String = this?.let {
    if(rem(1) == 0f) toInt().toString() else toString()
} ?: ""

/**
 * Accepts a comma as the decimal separator, so "1,5" gives 1.5f, and blank or unparsable text
 * gives null.
 */
fun String?.toFloatFromInputOrNull(): Float? = this?.takeIf{it.isNotBlank()}?.replace(",", ".")?.toFloatOrNull()
