package shop.vybz.market.ui.browse

/** A photo URL with its alt text. */
internal data class OptionPhoto(val url: String, val alt: String)
