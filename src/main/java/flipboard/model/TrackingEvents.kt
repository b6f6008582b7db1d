/*
 * JSON model wrapping an optional list of Tracking entries.
 */
package flipboard.model

import flipboard.json.JsonSerializable

class TrackingEvents(val Tracking: List<Tracking>?): JsonSerializable()
