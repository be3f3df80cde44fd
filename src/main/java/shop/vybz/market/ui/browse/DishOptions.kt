package shop.vybz.market.ui.browse

import shop.vybz.market.core.network.ApiMenuOptions

/**
 * Turns the dish-options payload ([ApiMenuOptions]) into ordered, labelled groups. Only the buckets listed in [GROUPS]
 * are read; empty buckets are dropped and null options give no groups. */
object DishOptions {
    /** Ordered (bucket, label) pairs. */
    private val GROUPS = listOf("serve_with" to "Serve with", "sides" to "Sides")

    /**
     * Bucket choice below treats every key other than serve_with as sides, so a new GROUPS entry
     * needs its own branch.
     */
    fun groupsOf(options: ApiMenuOptions?): List<DishOptionGroup> = if (options == null) emptyList() else GROUPS.mapNotNull { (key, label) ->
        val items = if (key == "serve_with") options.serve_with else options.sides
        if (items.isEmpty()) null else DishOptionGroup(key, label, items)
    }
}
