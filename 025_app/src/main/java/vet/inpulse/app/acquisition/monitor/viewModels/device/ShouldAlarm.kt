package vet.inpulse.app.acquisition.monitor.viewModels.device

/** Alarm only while issues are present and the alert isn't snoozed. */
internal fun shouldAlarm(hasIssues: Boolean, snoozed: Boolean): Boolean = hasIssues && !snoozed
