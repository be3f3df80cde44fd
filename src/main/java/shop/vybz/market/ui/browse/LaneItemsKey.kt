/*
 * Turns a key function over lanes into one that takes a list index.
 */
package shop.vybz.market.ui.browse

import kotlin.jvm.internal.Lambda
import shop.vybz.market.core.network.ApiLane

class LaneItemsKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<ApiLane>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Looks up items[i], so i must be a valid index.
     */
    override fun invoke(i: Int): Any? = key.invoke(items[i])
}
