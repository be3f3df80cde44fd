/*
 * Key function that returns null for every item, whatever its value.
 */
package shop.vybz.market.ui.browse

import kotlin.jvm.internal.Lambda

object LaneItemsDefaultKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
