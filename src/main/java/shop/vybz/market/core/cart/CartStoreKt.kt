@file:JvmName("CartStoreKt")

package shop.vybz.market.core.cart

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import shop.vybz.market.core.network.CartSyncBody
import shop.vybz.market.core.network.CartSyncLine

// Preferences DataStore that holds the persisted cart JSON.
internal val Context.cartDataStore: DataStore<Preferences> by preferencesDataStore(name = "customer_cart")

/** Project a [CartLine] to its wire [CartSyncLine] form for cart sync. */
fun CartLine.toSyncLine(): CartSyncLine = CartSyncLine(
    product_id = productId,
    quantity = quantity,
    variant_id = variantId,
    portion = if (portion != "whole") portion else "whole",
    price_option = priceOption,
)

/** Build the sync body for the given cart lines. */
fun cartSyncBody(items: List<CartLine>): CartSyncBody =
    CartSyncBody(items = items.map { it.toSyncLine() })
