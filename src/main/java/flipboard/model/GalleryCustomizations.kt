/*
 * Declares no fields of its own, so a gallery's customizations parse as an empty JSON model.
 */
package flipboard.model

import flipboard.json.JsonSerializable

class GalleryCustomizations : JsonSerializable()
