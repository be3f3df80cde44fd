/*
 * Shows items[i] as a ProductCard.
 */
package shop.vybz.market.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import shop.vybz.market.core.network.ApiProduct

@Composable
fun HorizontalProductItem(items: List<ApiProduct>, onOpen: (ApiProduct) -> Unit, i: Int) {
    val product = items[i]
    // The click lambda is remembered and is rebuilt only when onOpen or product changes.
    val onClick = remember(onOpen, product) { { onOpen(product) } }
    ProductCard(product, onClick)
}
