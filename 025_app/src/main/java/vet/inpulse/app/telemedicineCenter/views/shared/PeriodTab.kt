package vet.inpulse.app.telemedicineCenter.views.shared

/** Welche Seite (Start/Ende) des Datumsbereichs gerade aktiv ist. */
enum class PeriodTab(val index: Int) { START(0), END(1) }
