package vet.inpulse.app.shared.utils

import kotlin.jvm.JvmField

data class Sym(@JvmField val symbol: String) {
    /**
     * Angle brackets keep a symbol distinct from a plain string when printed.
     */
    override fun toString() = "<$symbol>"

    // This symbol stands for null; any other value is cast to T.
    @Suppress("UNCHECKED_CAST")
    inline fun <T> unbox(value: Any?): T = if (value === this) null as T else value as T
}
