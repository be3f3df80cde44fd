package shop.vybz.market.ui.orders

/**
 * Ignores its argument and always returns null, whatever the item.
 */
private object NullItemKey : (Any?) -> Any? {
    /** Default content type: no item has one. */
    override fun invoke(item: Any?): Any? = null
}
