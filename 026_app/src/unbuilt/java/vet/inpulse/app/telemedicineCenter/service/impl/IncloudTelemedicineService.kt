package vet.inpulse.app.telemedicineCenter.service.impl

/** Margin, in milliseconds, for last-modified comparisons. */
internal const val LAST_MODIFIED_MARGIN_MS = 1_000L
