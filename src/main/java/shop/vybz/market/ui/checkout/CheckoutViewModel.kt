/*
 * Drives the checkout screen. It reads the cart once, groups the cart lines by vendor along with
 * each vendor's fulfillment options, fills the address form from the first saved address, and
 * keeps a delivery quote current for the groups the platform delivers. Every change is written as
 * a new copy of CheckoutUiState into one Compose state that the screen observes. The address, pin
 * and delivery-choice setters each end in refreshQuote, which cancels any quote still in flight.
 * submit validates the form, mints a checkout and hands its transaction id to startPolling, whose
 * loop is tied to a generation counter so that dismissPayment or a newer poll stops the older
 * loop.
 */
package shop.vybz.market.ui.checkout

import android.app.Application
import android.util.Log
import android.util.Patterns
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException
import shop.vybz.market.core.CustomerGraph
import shop.vybz.market.core.cart.CartLine
import shop.vybz.market.core.checkout.CheckoutPayload
import shop.vybz.market.core.checkout.Fulfillment
import shop.vybz.market.core.checkout.PointInZone
import shop.vybz.market.core.network.ApiErrorBody
import shop.vybz.market.core.network.CheckoutResponse
import shop.vybz.market.core.network.DeliveryQuoteRequest
import shop.vybz.market.core.network.ErrorMessages
import shop.vybz.market.core.network.FulfillmentInfo
import shop.vybz.market.core.network.SavedAddress
import shop.vybz.market.core.network.VendorIdsBody
import shop.vybz.market.ui.checkout.CheckoutUiState.PaymentState

/**
 * Checkout state machine:
 *
 *  1. Load fulfillment for every vendor in the cart, build one group per
 *     vendor with the delivery-vs-pickup chooser + fee.
 *  2. Address book + default address + map pin.
 *  3. On submit: generate a checkout → checkout URL → poll the transaction
 *     status every 3 s → on `completed`, clear the cart and show success.
 *
 * Polling runs in the viewModelScope, so it stops when the ViewModel is
 * cleared.
 */
class CheckoutViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The client is used here for the API, the current session check in load, and the Moshi
     * instance used to turn errors into messages.
     */
    private val client = CustomerGraph.apiClient(app)
    private val api = client.api

    /**
     * Holds the only mutable copy of the UI state; every method replaces the whole value with a
     * copy rather than mutating fields.
     */
    private val _state = mutableStateOf(CheckoutUiState())
    val state: State<CheckoutUiState> = _state

    /**
     * Each startPolling call and each dismissPayment call increments this counter. A polling loop
     * runs only while the counter still equals the value it captured, so any later increment
     * retires it.
     */
    private val pollGeneration = AtomicInteger(0)

    /** The delivery quote in flight; refreshQuote cancels it before asking again. */
    private var quoteJob: Job? = null

    // ── Load ───────────────────────────────────────────────────────

    fun load() {
        // The guard keys on groups, so an empty cart produces no groups and a later call to load
        // runs again.
        if (_state.value.groups.isNotEmpty()) return  // already loaded
        if (client.sessions.current == null) {
            _state.value = _state.value.copy(loading = false, error = "Sign in to check out.")
            return
        }
        // The cart is read once here; lines added or removed afterwards do not reach this
        // checkout.
        val lines = CustomerGraph.cartStore(getApplication()).state.value.items
        _state.value = _state.value.copy(lines = lines, error = null)
        viewModelScope.launch {
            try {
                // Each of these lookups is caught on its own and degrades to null or empty, so a
                // failing zone, address or fulfillment call still lets the screen load with fewer
                // options.
                val zone = try {
                    api.deliveryZone().zone?.polygon
                } catch (_: Exception) { null }
                val addresses = try {
                    api.addresses()
                } catch (_: Exception) { emptyList() }

                // Lines without a vendor id are left out of the fulfillment request, and
                // duplicates are removed so each vendor is asked about once.
                val vendorIds = lines.mapNotNull { it.vendorId }.distinct()
                val infoMap = if (vendorIds.isEmpty()) emptyMap()
                else try {
                    api.fulfillmentInfo(VendorIdsBody(vendorIds))
                } catch (_: Exception) { emptyMap() }

                // groupBy keeps the order in which vendors first appear in the cart, and lines
                // with a null vendor id form one group of their own with no fulfillment info. The
                // info map is keyed by the vendor id as a string.
                val groups = lines.groupBy { it.vendorId }.map { (vendorId, vLines) ->
                    val info = vendorId?.let { infoMap[it.toString()] }
                    buildGroup(vendorId, vLines, info)
                }

                val defaultAddress = addresses.firstOrNull()
                _state.value = _state.value.copy(
                    loading = false,
                    groups = groups,
                    addresses = addresses,
                    selectedAddressId = defaultAddress?.id,
                    addressForm = defaultAddress?.let {
                        // The form gets a copy with id 0 rather than the saved address itself;
                        // which saved entry it came from is tracked separately in
                        // selectedAddressId.
                        SavedAddress(
                            id = 0L,
                            label = it.label, full_name = it.full_name, phone = it.phone,
                            email = it.email, address = it.address, city = it.city,
                            country = it.country, lat = it.lat, lng = it.lng,
                        )
                    } ?: blankForm(),
                    zonePolygon = zone,
                )
                // Price the delivery groups immediately if the address already has coords
                // (default address path) — otherwise the user will drop a pin.
                refreshQuote()
            } catch (e: Exception) {
                // Reached only by failures outside the guarded lookups above, for example while
                // building groups.
                _state.value = _state.value.copy(
                    loading = false,
                    error = ErrorMessages.forThrowable(e, client.moshi),
                )
            }
        }
    }

    private fun buildGroup(vendorId: Long?, lines: List<CartLine>, info: FulfillmentInfo?): VendorGroup {
        // Delivery is preselected whenever the vendor can deliver, otherwise pickup. The result of
        // the pickup flag is not read further in this method.
        val pickup = info?.offers_pickup == true
        val delivery = Fulfillment.canGroupDeliver(info)
        val chosen = if (delivery) "delivery" else "pickup"
        // A group counts as platform delivery only when delivery is chosen and the vendor's mode
        // is "platform". For example, a platform-mode vendor gets ownFee 0 and is priced by the
        // quote, while a merchant-mode vendor with delivery_fee 500 gets ownFee 500.
        val platform = chosen == "delivery" && info?.delivery_mode == "platform"
        return VendorGroup(
            vendorId = vendorId,
            vendorName = lines.firstOrNull()?.vendorName ?: "Merchant #$vendorId",
            lines = lines,
            info = info,
            chosen = chosen,
            // Merchant-mode fee is the vendor's; platform-mode group is priced
            // by the aggregate quote below.
            ownFee = if (platform || info == null) 0L else info.delivery_fee,
            isPlatformDelivery = platform,
            delivery,
        )
    }

    // ── Address / map ──────────────────────────────────────────────

    fun selectAddress(id: Long?) {
        // If the id matches no saved address (for example null), the current form is kept as it
        // is, but selectedAddressId is still set to the given id.
        val addr = _state.value.addresses.firstOrNull { it.id == id }
        _state.value = _state.value.copy(
            selectedAddressId = id,
            addressForm = addr?.let {
                SavedAddress(
                    id = 0L,
                    label = it.label, full_name = it.full_name, phone = it.phone,
                    email = it.email, address = it.address, city = it.city,
                    country = it.country, lat = it.lat, lng = it.lng,
                )
            } ?: _state.value.addressForm,
        )
        refreshQuote()
    }

    /**
     * The transform receives the current form and returns its replacement, so callers change
     * single fields with copy.
     */
    fun updateForm(transform: (SavedAddress) -> SavedAddress) {
        _state.value = _state.value.copy(addressForm = transform(_state.value.addressForm))
    }

    fun setSaveThisAddress(value: Boolean) {
        _state.value = _state.value.copy(saveThisAddress = value)
    }

    fun setShareLiveLocation(value: Boolean) {
        _state.value = _state.value.copy(shareLiveLocation = value)
    }

    /** Fulfillment choice per vendor group (delivery ↔ pickup). */
    fun setChosen(vendorId: Long?, chosen: String) {
        // Only the group with the matching vendor id is rebuilt; the fee and platform flag are
        // recomputed with the same rule buildGroup uses, and a group without info falls back to a
        // fee of 0.
        val updated = _state.value.groups.map { g ->
            if (g.vendorId != vendorId) g
            else {
                val platform = chosen == "delivery" && g.info?.delivery_mode == "platform"
                g.copy(
                    chosen = chosen,
                    ownFee = if (platform) 0L else (g.info?.delivery_fee ?: 0L),
                    isPlatformDelivery = platform,
                )
            }
        }
        _state.value = _state.value.copy(groups = updated)
        refreshQuote()
    }

    /** Map pin → coords, then re-quote. */
    fun setPin(lat: Double, lng: Double) {
        // The coordinates are written first, and the selection is then cleared from the state that
        // already holds them, so the quote below sees the new pin.
        updateForm { it.copy(lat = lat, lng = lng) }
        // Dropping a pin on the map supersedes any selected saved address.
        _state.value = _state.value.copy(selectedAddressId = null)
        refreshQuote()
    }

    // ── Quote ──────────────────────────────────────────────────────

    /** Re-price the platform-fulfilled groups when the destination pin changes. */
    fun refreshQuote() {
        // A newer quote replaces one still in flight, so an older answer never lands after it.
        quoteJob?.cancel()
        // s is a snapshot taken after the cancel, so both early exits clear the quote and the busy
        // flag left by any cancelled request.
        val s = _state.value
        val platformVendors = s.groups.filter { it.isPlatformDelivery }.mapNotNull { it.vendorId }
        if (platformVendors.isEmpty()) {
            _state.value = s.copy(quote = null, quoteBusy = false)
            return
        }
        val lat = s.addressForm.lat
        val lng = s.addressForm.lng
        if (lat == null || lng == null) {
            // No pin yet — the checker in submit() will ask for one on Deliver.
            _state.value = s.copy(quote = null, quoteBusy = false)
            return
        }
        // The item count sums quantities over platform groups only. Two platform groups holding
        // lines of 2 and 1 units and of 3 units send item_count 6.
        val units = s.groups
            .filter { it.isPlatformDelivery }
            .sumOf { g -> g.lines.sumOf { it.quantity } }
        _state.value = s.copy(quoteBusy = true)
        quoteJob = viewModelScope.launch {
            try {
                val q = api.deliveryQuote(
                    DeliveryQuoteRequest(
                        vendor_ids = platformVendors,
                        item_count = units,
                        lat = lat,
                        lng = lng,
                    ),
                )
                // The state is read again here rather than from s, so edits made while the request
                // was running are kept.
                _state.value = _state.value.copy(quote = q, quoteBusy = false)
            } catch (e: CancellationException) {
                // Rethrowing stops a cancelled quote from writing null and an error over the state
                // that the newer request is about to fill.
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    quoteBusy = false,
                    quote = null,
                    error = ErrorMessages.forThrowable(e, client.moshi),
                )
            }
        }
    }

    // ── Submit + poll ──────────────────────────────────────────────

    /** Returns null on success, or the first validation error message. */
    fun submit(): String? {
        val s = _state.value
        // While a submit is running, a second call returns null just as a successful one does, and
        // starts nothing.
        if (s.submitting) return null

        val f = s.addressForm
        // The checks run in a fixed order and only the first blank field is reported: with email
        // and city both blank, the message is "Please fill in your email."
        val missing = listOf(
            "name" to f.full_name.isBlank(),
            "email" to f.email.isBlank(),
            "address" to f.address.isBlank(),
            "city" to f.city.isBlank(),
            "country" to f.country.isBlank(),
        ).firstOrNull { it.second }?.first
        if (missing != null) {
            _state.value = s.copy(validationError = "Please fill in your $missing.")
            return _state.value.validationError
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(f.email).matches()) {
            _state.value = s.copy(validationError = "Please enter a valid email address.")
            return _state.value.validationError
        }
        // pinRequired and pinInsideZone come from the UI state. The zone check fails only on an
        // explicit false, so an unknown (null) result lets the submit through.
        if (s.pinRequired && (f.lat == null || f.lng == null)) {
            _state.value = s.copy(validationError = "Delivery needs a drop-off pin on the map.")
            return _state.value.validationError
        }
        // Platform delivery needs the pin inside the delivery zone.
        val hasDeliveryVendor = s.groups.any { it.chosen == "delivery" && it.isPlatformDelivery }
        if (hasDeliveryVendor && s.pinInsideZone == false) {
            _state.value = s.copy(
                validationError = PointInZone.OUTSIDE_HINT,
            )
            return _state.value.validationError
        }

        // submitting is set before the coroutine starts, which is what makes the guard above
        // reject repeated taps.
        _state.value = s.copy(submitting = true, validationError = null)
        viewModelScope.launch {
            // "Save this address" — best-effort, silent on failure.
            if (_state.value.saveThisAddress && _state.value.selectedAddressId == null) {
                // The address is saved only when the form did not come from a saved entry; its
                // failure is swallowed and does not stop the checkout.
                try { api.createAddress(addressPayload()) } catch (_: Exception) {}
            }
            try {
                // Groups without a vendor id are left out of the fulfillment map, which is why the
                // non-null assertion after the filter holds.
                val payload = CheckoutPayload.body(
                    lines = _state.value.lines,
                    fulfillment = _state.value.groups
                        .filter { it.vendorId != null }
                        .associate { it.vendorId!! to it.chosen },
                    shipping = CheckoutPayload.Shipping(
                        fullName = _state.value.addressForm.full_name,
                        email = _state.value.addressForm.email,
                        address = _state.value.addressForm.address,
                        city = _state.value.addressForm.city,
                        country = _state.value.addressForm.country,
                        phone = _state.value.addressForm.phone,
                        lat = _state.value.addressForm.lat,
                        lng = _state.value.addressForm.lng,
                    ),
                    // The live-location opt-in rides along with the payload.
                    shareLiveLocation = _state.value.shareLiveLocation,
                )
                // The response supplies both the URL the screen opens and the transaction id that
                // polling follows.
                val minted = api.generateCheckout(payload)
                _state.value = _state.value.copy(
                    submitting = false,
                    checkoutUrl = minted.checkout_url,
                    transactionId = minted.transaction_id,
                    paymentState = PaymentState.AWAITING,
                )
                startPolling(minted)
            } catch (e: HttpException) {
                // Prefer the server's error message from the response body.
                val msg = e.response()?.errorBody()?.string()?.let { body ->
                    runCatching {
                        // Any failure to read or parse the body, or a body without an error field,
                        // gives null and falls through to the generic message.
                        client.moshi.adapter(ApiErrorBody::class.java).fromJson(body)?.error
                    }.getOrNull()
                } ?: ErrorMessages.forThrowable(e, client.moshi)
                _state.value = _state.value.copy(submitting = false, error = msg)
            } catch (e: Exception) {
                Log.e("CheckoutVM", "generate-checkout failed client-side", e)
                _state.value = _state.value.copy(
                    submitting = false,
                    error = ErrorMessages.forThrowable(e, client.moshi),
                )
            }
        }
        // A null result only means validation passed; the outcome of the network call arrives
        // later through state.
        return null
    }

    private fun addressPayload(): Map<String, Any?> {
        val f = _state.value.addressForm
        return mapOf(
            "full_name" to f.full_name, "phone" to f.phone, "email" to f.email,
            "address" to f.address, "city" to f.city, "country" to f.country,
            "lat" to f.lat, "lng" to f.lng,
        )
    }

    /** Re-publishes the current checkout URL; the screen reads it from state. */
    fun openCheckoutUrl() {
        _state.value = _state.value.copy(checkoutUrl = _state.value.checkoutUrl)
    }

    /**
     * Restarts status polling for a payment that's been waiting too long.
     */
    fun resumePolling() {
        // Without a transaction id there is nothing to poll, so the call does nothing.
        val txId = _state.value.transactionId ?: return
        _state.value = _state.value.copy(paymentState = PaymentState.AWAITING, paymentDetail = null)
        // startPolling reads only transaction_id from this response, so the URL is left empty.
        startPolling(CheckoutResponse(checkout_url = "", transaction_id = txId))
    }

    /** Stops polling and resets the payment state. */
    fun dismissPayment() {
        // Incrementing the counter makes a running loop exit at its next check, after its current
        // delay at the latest.
        pollGeneration.incrementAndGet()
        _state.value = _state.value.copy(
            checkoutUrl = null,
            paymentState = PaymentState.IDLE,
            paymentDetail = null,
            transactionId = null,
        )
    }

    /**
     * Poll the transaction status every 3 s until a terminal state:
     * completed → cleared cart + success; failed/cancelled/expired →
     * message; 5-min ceiling → "still waiting" + resumable.
     */
    private fun startPolling(minted: CheckoutResponse) {
        // Incrementing here retires any loop started earlier, so only the newest poll can update
        // the payment state.
        val gen = pollGeneration.incrementAndGet()
        val txId = minted.transaction_id
        viewModelScope.launch {
            // The five-minute ceiling is counted from the start of this loop, so resumePolling
            // grants a fresh window each time.
            val deadline = System.currentTimeMillis() + POLL_MAX_MS
            var consecutiveErrors = 0
            while (pollGeneration.get() == gen) {
                delay(POLL_INTERVAL_MS)
                // Checked again after the wait, because dismissPayment or a newer poll may have
                // run during the delay.
                if (pollGeneration.get() != gen) return@launch
                // STALLED keeps the transaction id in state, which is what lets resumePolling
                // start again.
                if (System.currentTimeMillis() > deadline) {
                    _state.value = _state.value.copy(
                        paymentState = PaymentState.STALLED,
                        paymentDetail = "Still waiting for MMG to confirm this payment.",
                    )
                    return@launch
                }
                try {
                    val status = api.transactionStatus(txId)
                    // Any successful response resets the error streak, so only failures in a row
                    // count toward giving up.
                    consecutiveErrors = 0
                    when (status.status) {
                        "completed" -> {
                            // The cart is cleared before the success state is published.
                            CustomerGraph.cartStore(getApplication()).clear()
                            _state.value = _state.value.copy(
                                checkoutUrl = null,
                                paymentState = PaymentState.SUCCESS,
                                confirmedTransactionId = txId,
                            )
                            return@launch
                        }
                        "failed" -> {
                            // A blank message counts as missing, so the generic text is shown
                            // instead of "Payment failed: ".
                            val mmgMsg = status.mmg_result_message?.takeIf { it.isNotBlank() }
                            _state.value = _state.value.copy(
                                paymentState = PaymentState.FAILED,
                                paymentDetail = if (mmgMsg != null) "Payment failed: $mmgMsg"
                                    else "Payment failed. Please try again.",
                            )
                            return@launch
                        }
                        "cancelled" -> {
                            _state.value = _state.value.copy(
                                paymentState = PaymentState.FAILED,
                                paymentDetail = "Payment was cancelled.",
                            )
                            return@launch
                        }
                        "expired" -> {
                            _state.value = _state.value.copy(
                                paymentState = PaymentState.FAILED,
                                paymentDetail = "This payment window expired after 20 minutes. No charge was confirmed — please try again.",
                            )
                            return@launch
                        }
                        // Any other status → keep polling
                    }
                } catch (_: Exception) {
                    // Transient poll errors are tolerated, but give up
                    // after a sustained streak.
                    consecutiveErrors++
                    if (consecutiveErrors > 5) {
                        // The limit is passed on the sixth failure in a row, about 18 s of
                        // failures at the 3 s interval.
                        _state.value = _state.value.copy(
                            paymentState = PaymentState.STALLED,
                            paymentDetail = "Lost contact with the payment service — check again shortly.",
                        )
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * At 3 s between polls and a 300 000 ms ceiling, one run makes at most about 100 status
     * requests.
     */
    companion object {
        const val POLL_INTERVAL_MS = 3_000L
        const val POLL_MAX_MS = 5 * 60_000L
    }
}

/**
 * A blank form leaves the required text fields empty, so submit's blank check stops at the name
 * until the user fills it in, while country starts filled.
 */
internal fun blankForm() = SavedAddress(id = 0, full_name = "",
    address = "", city = "", country = "Guyana")
