/*
 * JSON model of an ad's optional creatives and impression strings.
 */
package flipboard.model

import flipboard.json.JsonSerializable

class VastAd(val Creatives: List<Creative>?, val Impression: List<String>?): JsonSerializable()
