/*
 * Maps every item to a null key, whatever the item is.
 */
package shop.vybz.market.ui.checkout

private object CartLineNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
