/*
 * JSON model holding optional string lists for playback start, first quartile, midpoint, third
 * quartile and completion.
 */
package flipboard.model

import flipboard.json.JsonSerializable

class Tracking(val firstQuartile: List<String>?, val thirdQuartile: List<String>?, val midpoint: List<String>?, val start: List<String>?, val complete: List<String>?):
        JsonSerializable()
