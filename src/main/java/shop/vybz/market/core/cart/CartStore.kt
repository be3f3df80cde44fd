package shop.vybz.market.core.cart

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import shop.vybz.market.core.network.CartSyncBody
import shop.vybz.market.core.network.CartSyncLine

class CartStore(context: Context) {

    /**
     * Uses the application context, so the store never keeps an Activity reference.
     */
    private val dataStore = context.applicationContext.cartDataStore

    private val moshi = Moshi.Builder().build()
    private val adapter = moshi.adapter(CartState::class.java)

    /**
     * SupervisorJob keeps one failed write or sync from cancelling the scope and every later
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(CartState())
    /** Live cart state. Emits on every change. */
    val state: StateFlow<CartState> = _state

    /** The load of the stored cart; mutations wait for it, so they neither lose to it nor overwrite it. */
    private val hydration: Job

    init {
        // Hydrate once on construction. Subsequent changes go through add/remove/clear.
        hydration = scope.launch {
            // With no stored key, the cart keeps its empty default.
            val raw = dataStore.data.first()[KEY_CART] ?: return@launch
            // Stored JSON that fails to parse is ignored, and the cart stays at its empty default.
            val loaded = runCatching { adapter.fromJson(raw) }.getOrNull() ?: return@launch
            _state.value = loaded
        }
    }

    /** Mutators always report true. `mutate` serializes state transitions so
     *  add/update/remove never race, then persists and schedules a sync. */
    fun add(request: AddToCartRequest): Boolean = mutate {
        _state.value = CartState(items = CartOps.add(_state.value.items, request))
        true
    }

    /** Lines are matched on productId, optionKey, portion, priceOption and
     *  alternateLabel, so distinct arms or portions of one product never edit
     *  or remove each other. */
    fun updateQuantity(line: CartLine, quantity: Int): Boolean = mutate {
        _state.value = CartState(
            items = CartOps.updateQuantity(_state.value.items, line.productId, line.optionKey, line.portion, line.priceOption, line.alternateLabel, quantity)
        )
        true
    }

    fun remove(line: CartLine): Boolean = mutate {
        _state.value = CartState(
            items = CartOps.remove(_state.value.items, line.productId, line.optionKey, line.portion, line.priceOption, line.alternateLabel)
        )
        true
    }

    fun clear(): Boolean = mutate {
        _state.value = CartState(emptyList())
        true
    }

    // Debounced sync wiring. Every successful mutation calls scheduleSync(),
    // which does nothing unless `syncEnabled` is set; when enabled, a burst of
    // mutations coalesces into one `syncHook` invocation after the debounce
    // window. The local mutation and persist() always happen first.
    private companion object {
        /** Debounce window for the sync hook. A burst of add/remove calls
         *  inside this window collapses into one sync. */
        const val SYNC_DEBOUNCE_MS: Long = 800L

        val KEY_CART = stringPreferencesKey("cart_json")
    }
    /** Gate for the debounced sync. While false, scheduleSync() returns at once. */
    @Volatile var syncEnabled: Boolean = false
    /** Callback invoked with the current cart lines after the debounce window.
     *  Null means nothing is called. */
    @Volatile var syncHook: ((List<CartLine>) -> Unit)? = null

    /** The pending debounced sync, cancelled when a newer one is scheduled. */
    private var syncJob: Job? = null

    private fun mutate(block: () -> Boolean): Boolean {
        if (!hydration.isCompleted) runBlocking { hydration.join() }
        // Only the block runs under the lock, so state changes apply one at a time. Persisting and
        // sync scheduling happen outside the lock.
        val changed = synchronized(this) { block() }
        if (changed) {
            persist()
            scheduleSync()
        }
        return changed
    }

    private fun persist() {
        // The state is encoded inside the write, so whichever write runs last stores the newest
        // state, even when the IO coroutines run out of order.
        scope.launch {
            dataStore.edit { prefs -> prefs[KEY_CART] = adapter.toJson(_state.value) }
        }
    }

    /** Queue a debounced call of [syncHook]. No-op unless `syncEnabled` is
     *  true; it short-circuits before scheduling, so no coroutine is spent.
     *
     *  Debounces SYNC_DEBOUNCE_MS so rapid add/remove bursts coalesce into a
     *  single call. Every new call cancels the in-flight delay, resetting the
     *  window. */
    private fun scheduleSync() {
        // Turning syncEnabled off does not cancel a job that is already scheduled.
        if (!syncEnabled) return
        // Mutations at 0, 300 and 600 ms each cancel the previous job, so the hook fires once,
        // near 1400 ms.
        syncJob?.cancel()
        syncJob = scope.launch {
            delay(SYNC_DEBOUNCE_MS)
            // Re-read the latest state at fire time (not at schedule time) so a
            // burst always carries the final coalesced cart, not a stale one.
            syncHook?.invoke(_state.value.items)
        }
    }
}

// Preferences DataStore that holds the persisted cart JSON.
internal val Context.cartDataStore: DataStore<Preferences> by preferencesDataStore(name = "customer_cart")

/** Project a [CartLine] to its wire [CartSyncLine] form for cart sync. */
fun CartLine.toSyncLine(): CartSyncLine = CartSyncLine(
    product_id = productId,
    quantity = quantity,
    variant_id = variantId,
    portion = portion,
    price_option = priceOption,
)

/** Build the sync body for the given cart lines. */
fun cartSyncBody(items: List<CartLine>): CartSyncBody =
    CartSyncBody(items = items.map { it.toSyncLine() })
