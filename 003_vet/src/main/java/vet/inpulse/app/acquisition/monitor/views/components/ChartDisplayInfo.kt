/*
 * Holds one chart type and its shown flag, and implements java.io.Serializable.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import java.io.Serializable

import vet.inpulse.app.shared.utils.MonitorAcquisitionChartType

data class ChartDisplayInfo(
    val type: MonitorAcquisitionChartType,
    val isEnabled: Boolean
) : Serializable
