package flipboard.gui.section.cover

import flipboard.model.Image

/** Someone shown on a magazine's cover as its owner or a contributor: [name] and [image] (the avatar). */
data class Contributor(@JvmField val name: String, @JvmField val image: Image?)
