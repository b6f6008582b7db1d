package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A layout for one page of a section.
 */
class SectionPageTemplate(val name: String) : JsonSerializable()
