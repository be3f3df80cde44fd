/*
 * Turns a content-type function over vendor summaries into one that takes an index into items.
 */
package shop.vybz.market.ui.browse

import kotlin.jvm.internal.Lambda
import shop.vybz.market.core.network.ApiVendorSummary

class VendorItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<ApiVendorSummary>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * An out-of-range i throws from the list lookup before contentType runs.
     */
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
