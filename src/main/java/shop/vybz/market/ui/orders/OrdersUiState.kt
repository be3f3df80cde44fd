package shop.vybz.market.ui.orders

import shop.vybz.market.core.network.ActiveDeliveryJob
import shop.vybz.market.core.network.ApiOrder
import shop.vybz.market.core.network.PendingPayment

/**
 * State for the orders screen. Carries `orders`, `pendingPayments` and
 * `activeDeliveryJob` together in one state.
 *
 * `activeDeliveryJob` is null when there is no active delivery job.
 */
data class OrdersUiState(
    val loading: Boolean = true,
    val orders: List<ApiOrder> = emptyList(),
    val pendingPayments: List<PendingPayment> = emptyList(),
    val activeDeliveryJob: ActiveDeliveryJob? = null,
    /**
     * Whether location sharing is currently on.
     */
    val sharingLocation: Boolean = false,
    val error: String? = null,
    /**
     * Sale id currently being cancelled, or null when no cancel is in
     * flight.
     */
    val cancelBusySaleId: Long? = null,
    /**
     * Set true while a receipt is being fetched.
     */
    val receiptBusy: Boolean = false,
)
