/*
 * Marks an order for cancellation by storing it in shared state. Calling it again stores the same
 * order again.
 */
package shop.vybz.market.ui.orders

import androidx.compose.runtime.MutableState
import shop.vybz.market.core.network.ApiOrder

internal class SetCancelTargetAction(
    private val order: ApiOrder,
    private val cancelTarget: MutableState<ApiOrder?>,
) : () -> Unit {
    override fun invoke() {
        cancelTarget.value = order
    }
}
