/*
 * Bundles app, session, OS, device, optional location and Segment API configuration into one
 * value.
 */
package vet.inpulse.analytics

import vet.inpulse.analytics.api.SegmentApiConfig

data class AnalyticsSettings(
  val app: AppInfo,
  val session: SessionInfo,
  val os: OsInfo,
  val device: DeviceInfo,
  val location: LocationInfo?,
  val apiConfig: SegmentApiConfig,
)
