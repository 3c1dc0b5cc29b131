/*
 * Turns a finished-reports sorter into display text by resolving its title string resource during
 * composition.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import androidx.compose.runtime.Composable

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.telemedicine.data.FinishedReportsSorter

@Composable
private fun finishedReportsSorterTitle(sorter: FinishedReportsSorter): String = stringResource(sorter.title)
