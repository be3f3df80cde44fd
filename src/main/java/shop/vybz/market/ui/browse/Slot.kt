package shop.vybz.market.ui.browse

/** One gallery slot: the media [url], whether it is a video, and an optional
 *  alternate index ([alternateIdx] is null when the slot has none). */
internal data class Slot(val url: String, val isVideo: Boolean, val alternateIdx: Int? = null)
