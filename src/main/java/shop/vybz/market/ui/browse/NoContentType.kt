/*
 * A content-type function that returns null for every item.
 */
package shop.vybz.market.ui.browse

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
