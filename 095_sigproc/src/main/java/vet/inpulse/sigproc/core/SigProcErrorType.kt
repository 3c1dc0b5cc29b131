/*
 * Result codes, each paired with an integer value: zero means success and every failure has its
 * own negative value.
 */
package vet.inpulse.sigproc.core

enum class  SigProcErrorType(val value:Int) {
    LIBSIGPROC_SUCCESS(0),

    LIBSIGPROC_GENERIC_ERROR(-1),
    LIBSIGPROC_MEM_ALLOC_ERROR(-2),
    LIBSIGPROC_ITEM_NOT_FOUND(-3),
    LIBSIGPROC_INPUT_TOO_SHORT(-4),
    LIBSIGPROC_DETECTION_INPUT_OUT_OF_BOUNDS(-5),
    LIBSIGPROC_INDEX_OUT_OF_BOUNDS(-6),
    LIBSIGPROC_INVALID_SAMPLE_INDEX(-7),
    LIBSIGPROC_NOT_CALIBRATED_YET(-8),
    LIBSIGPROC_FLAT_INPUT(-9),
    LIBSIGPROC_INVALID_INPUT(-10)
}
