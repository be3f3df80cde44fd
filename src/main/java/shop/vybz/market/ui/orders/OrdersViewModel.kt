/*
 * Loads the customer's orders, pending payments and first active delivery job into one Compose
 * state, and runs cancellations, receipt downloads, location sharing and product reviews against
 * the same API client. Each network action launches on viewModelScope and reports through an
 * onDone callback that gets null on success or a message built by ErrorMessages. Cancellation and
 * receipt download set a busy field before launching and clear it afterward, so a second call made
 * meanwhile returns at once. A successful cancellation calls refresh so the order list reloads.
 */
package shop.vybz.market.ui.orders

import android.app.Application
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.launch
import shop.vybz.market.core.CustomerGraph
import shop.vybz.market.core.network.ApiReview
import shop.vybz.market.core.network.CancellationRequestBody
import shop.vybz.market.core.network.ErrorMessages
import shop.vybz.market.core.network.ReviewBody
import shop.vybz.market.service.LocationSharingService
import shop.vybz.market.util.LocationGate

class OrdersViewModel(app: Application) : AndroidViewModel(app) {
    private val client = CustomerGraph.apiClient(app)
    private val api = client.api

    private val _state = mutableStateOf(OrdersUiState())
    val state: State<OrdersUiState> = _state

    /** Holds the last downloaded receipt file. */
    val receiptReady = mutableStateOf<File?>(null)

    /**
     * Loading starts as soon as the view model is created.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            try {
                val orders = api.orders()
                // Failures here and in the delivery-job call fall back to an empty list or null,
                // so only a failing orders call produces an error. For example, if
                // activeDeliveryJobs throws, orders still show and activeDeliveryJob becomes null.
                val pending = try { api.pendingPayments() } catch (e: Exception) { emptyList() }
                val activeJob = try { api.activeDeliveryJobs().firstOrNull() } catch (e: Exception) { null }
                // copy leaves cancelBusySaleId, receiptBusy and sharingLocation as they were.
                _state.value = _state.value.copy(
                    loading = false,
                    orders = orders,
                    pendingPayments = pending,
                    error = null,
                    activeDeliveryJob = activeJob,
                )
            } catch (e: Exception) {
                // Orders loaded earlier stay in state; only loading and error change.
                _state.value = _state.value.copy(
                    loading = false,
                    error = ErrorMessages.forThrowable(e, client.moshi),
                )
            }
        }
    }

    /** Ask the backend to cancel an order.
     *  onDone(null) on success, onDone(message) on failure. */
    fun requestCancellation(saleId: Long, reason: String, onDone: (String?) -> Unit) {
        // One cancellation at a time across all sales: a call for sale 7 while sale 3 is busy
        // returns without ever calling onDone.
        if (_state.value.cancelBusySaleId != null) return
        _state.value = _state.value.copy(cancelBusySaleId = saleId)
        viewModelScope.launch {
            val err = try {
                api.requestCancellation(saleId, CancellationRequestBody(reason.trim()))
                // refresh launches its own coroutine and is not awaited, so onDone can run before
                // the reloaded list arrives.
                refresh()
                null
            } catch (e: Exception) {
                ErrorMessages.forThrowable(e, client.moshi)
            }
            // Reached on both success and failure, so the busy marker is always released.
            _state.value = _state.value.copy(cancelBusySaleId = null)
            onDone(err)
        }
    }

    /** Fetch a receipt PDF into the cache. onDone(null) ok, else message. */
    fun downloadReceipt(transactionId: String, onDone: (String?) -> Unit) {
        // A call made while a download is running returns without calling onDone.
        if (_state.value.receiptBusy) return
        _state.value = _state.value.copy(receiptBusy = true)
        viewModelScope.launch {
            val err = try {
                val bytes = api.receipt(transactionId).bytes()
                val dir = File(getApplication<Application>().cacheDir, "receipts").apply { mkdirs() }
                // The same transaction id always maps to the same file, so a repeat download
                // overwrites it.
                val f = File(dir, "vybz-receipt-$transactionId.pdf")
                f.writeBytes(bytes)
                receiptReady.value = f
                null
            } catch (e: Exception) {
                ErrorMessages.forThrowable(e, client.moshi)
            }
            _state.value = _state.value.copy(receiptBusy = false)
            onDone(err)
        }
    }

    /**
     * Only flips the flag; it neither starts nor stops the sharing service.
     */
    fun markSharing(active: Boolean) {
        _state.value = _state.value.copy(sharingLocation = active)
    }

    fun startLocationSharing() {
        // Without an active delivery job nothing happens and sharingLocation stays unchanged.
        val job = _state.value.activeDeliveryJob ?: return
        val app = getApplication<Application>()
        // Re-check so the location service is never started without permission.
        if (!LocationGate.permissionGranted(app)) return
        LocationSharingService.startSharing(app, jobId = job.id)
        _state.value = _state.value.copy(sharingLocation = true)
    }

    /** Stops the sharing service and clears the flag. */
    fun stopLocationSharing() {
        LocationSharingService.stopSharing(getApplication<Application>())
        _state.value = _state.value.copy(sharingLocation = false)
    }

    /**
     * Load the current customer's own review for [productId] (null if none).
     * Lists the product's reviews and matches by session customer id.
     */
    fun myReview(productId: Long, onDone: (ApiReview?) -> Unit) {
        viewModelScope.launch {
            val mine = try {
                // Only the first 50 reviews are searched, so a review beyond them is reported as
                // null, and a failed request also gives null.
                api.productReviews(productId, limit = 50).reviews
                    .firstOrNull { it.customer_id == client.sessions.current?.profile?.id }
            } catch (e: Exception) {
                null
            }
            onDone(mine)
        }
    }

    /** Create or update the caller's review. onDone(null) ok, else a message. */
    fun submitReview(
        productId: Long,
        existing: ApiReview?,
        rating: Int,
        title: String,
        content: String,
        onDone: (String?) -> Unit,
    ) {
        viewModelScope.launch {
            val err = try {
                // Blank or whitespace-only title and content are sent as null rather than as empty
                // text.
                val body = ReviewBody(
                    rating = rating,
                    title = title.trim().takeIf { it.isNotEmpty() },
                    content = content.trim().takeIf { it.isNotEmpty() },
                )
                // The presence of an existing review decides between updating it by id and
                // creating a new one for the product.
                if (existing != null) api.updateReview(existing.id, body)
                else api.createReview(productId, body)
                null
            } catch (e: Exception) {
                ErrorMessages.forThrowable(e, client.moshi)
            }
            onDone(err)
        }
    }

    /** Delete the caller's own review. onDone(null) ok, else a message. */
    fun deleteReview(existing: ApiReview, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            val err = try {
                api.deleteReview(existing.id)
                null
            } catch (e: Exception) {
                ErrorMessages.forThrowable(e, client.moshi)
            }
            onDone(err)
        }
    }
}
