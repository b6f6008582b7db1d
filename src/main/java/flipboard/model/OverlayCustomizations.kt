/*
 * Declares no fields of its own, so an overlay's customizations parse as an empty JSON model.
 */
package flipboard.model

import flipboard.json.JsonSerializable

class OverlayCustomizations : JsonSerializable()
