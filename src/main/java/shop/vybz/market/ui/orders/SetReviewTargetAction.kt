/*
 * Marks an order for review by storing it in shared state. Calling it again stores the same order
 * again.
 */
package shop.vybz.market.ui.orders

import androidx.compose.runtime.MutableState
import shop.vybz.market.core.network.ApiOrder

internal class SetReviewTargetAction(
    private val order: ApiOrder,
    private val reviewTarget: MutableState<ApiOrder?>,
) : () -> Unit {
    override fun invoke() {
        reviewTarget.value = order
    }
}
