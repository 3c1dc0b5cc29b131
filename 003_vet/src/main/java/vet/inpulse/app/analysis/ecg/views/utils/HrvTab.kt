/*
 * Names the two HRV tabs: the graph and the parameter analysis.
 */
package vet.inpulse.app.analysis.ecg.views.utils

enum class HrvTab { HRV_GRAPH, PARAMETERS_ANALYSIS }
