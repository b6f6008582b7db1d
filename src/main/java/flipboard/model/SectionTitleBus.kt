package flipboard.model

import flipboard.toolbox.rx.RxBus

/** A section's title changed: the section's table-of-contents entry, with its new title. */
val sectionTitleBus = RxBus<TocSection>()
