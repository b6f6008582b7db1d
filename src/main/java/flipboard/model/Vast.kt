/*
 * Root of the ad model tree, holding one optional VastAd.
 */
package flipboard.model

import flipboard.json.JsonSerializable

class Vast(val Ad: VastAd?): JsonSerializable()
