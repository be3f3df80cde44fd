/*
 * Turns a content-type function over lanes into one that takes a list index.
 */
package shop.vybz.market.ui.browse

import kotlin.jvm.internal.Lambda
import shop.vybz.market.core.network.ApiLane

class LaneItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<ApiLane>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * The index must lie inside items, or the list lookup throws.
     */
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
