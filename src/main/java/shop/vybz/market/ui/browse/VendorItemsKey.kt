/*
 * Turns a key function over vendor summaries into one that takes a list index.
 */
package shop.vybz.market.ui.browse

import kotlin.jvm.internal.Lambda
import shop.vybz.market.core.network.ApiVendorSummary

class VendorItemsKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<ApiVendorSummary>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * The key comes from items[i], and an i outside the list throws.
     */
    override fun invoke(i: Int): Any? = key.invoke(items[i])
}
