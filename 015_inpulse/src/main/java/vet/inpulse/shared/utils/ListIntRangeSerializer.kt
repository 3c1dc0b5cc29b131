/*
 * Serializes a list of ranges by applying IntRangeSerializer to each element, giving a list of
 * "start-end" strings.
 */
package vet.inpulse.shared.utils

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlin.ranges.IntRange

object ListIntRangeSerializer: KSerializer<List<IntRange>> by ListSerializer(IntRangeSerializer)
