package shop.vybz.market.ui.browse

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import shop.vybz.market.core.cart.CartLine
import shop.vybz.market.core.pricing.Pricing
import shop.vybz.market.ui.AuthViewModel
import shop.vybz.market.ui.Navigator
import shop.vybz.market.ui.Route
import shop.vybz.market.ui.account.AccountViewModel
import shop.vybz.market.ui.browse.ProductDetailViewModel.PurchaseAction
import shop.vybz.market.ui.cart.CartViewModel
import shop.vybz.market.util.Format

/**
 * One product: media, price for the chosen variant, portion or alternate, dish options,
 * quantity, the purchase action, wishlist, WhatsApp and reviews.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductDetailScreen(
    viewModel: ProductDetailViewModel,
    navigator: Navigator,
    productId: Long,
    cartViewModel: CartViewModel,
    accountViewModel: AccountViewModel,
    authViewModel: AuthViewModel,
) {
    LaunchedEffect(productId) { viewModel.load(productId) }
    val session by authViewModel.session.collectAsStateWithLifecycle()
    // The wishlist toggle reads the saved lists, so they are loaded whenever someone is signed in.
    LaunchedEffect(session) { if (session != null) accountViewModel.refresh() }
    val state by viewModel.state
    val account by accountViewModel.state
    val context = LocalContext.current
    var addError by remember { mutableStateOf<String?>(null) }
    val p = state.product
    Column {
        TopAppBar(
            title = {},
            navigationIcon = {
                IconButton(onClick = navigator::pop) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            },
        )
        when {
            state.error != null -> ErrorBox(state.error!!) { viewModel.load(productId) }
            p == null || state.productId != productId -> LoadingBox("Loading product…")
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item { MediaGallery(p, viewModel::selectAlternate) }
                item {
                    val variant = p.variants.firstOrNull { it.id == state.selectedVariantId }
                    // Same order as the cart: a half portion wins over an alternate, which wins over the variant price.
                    val price = (if (state.portion == CartLine.PORTION_HALF) p.half_price else null)
                        ?: state.alternateIndex?.let { Pricing.alternatePriceDisplay(p, it) }
                        ?: Pricing.effectivePrice(p, variant?.price)
                    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(p.name, style = MaterialTheme.typography.headlineSmall)
                        p.vendor_business_name?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        Text(Format.money(price), style = MaterialTheme.typography.titleLarge)
                        p.description?.let { Text(it) }
                        if (p.variants.isNotEmpty()) ChipRow {
                            p.variants.forEach { v ->
                                val on = v.id == state.selectedVariantId
                                FilterChip(
                                    selected = on,
                                    onClick = { viewModel.selectVariant(if (on) null else v.id) },
                                    label = { Text(v.option_values.values.joinToString(" / ").ifEmpty { v.sku ?: v.option_key }) },
                                )
                            }
                        }
                        if (p.half_price != null) ChipRow {
                            FilterChip(selected = state.portion != CartLine.PORTION_HALF, onClick = { viewModel.selectPortion(CartLine.PORTION_WHOLE) }, label = { Text("Whole portion") })
                            FilterChip(selected = state.portion == CartLine.PORTION_HALF, onClick = { viewModel.selectPortion(CartLine.PORTION_HALF) }, label = { Text("Half portion") })
                        }
                        if (!p.alternate_prices.isNullOrEmpty()) ChipRow {
                            p.alternate_prices.forEachIndexed { i, alt ->
                                val on = state.alternateIndex == i
                                FilterChip(
                                    selected = on,
                                    onClick = { viewModel.selectAlternate(if (on) null else i) },
                                    label = { Text(alt.label ?: "Option ${i + 1}") },
                                )
                            }
                        }
                        state.alternateIndex?.let { Pricing.alternateDescription(p, it) }?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                item { DishOptionsSection(p.menu_options) }
                item {
                    val action = viewModel.purchaseAction()
                    val saved = account.savedLists.wishlist.any { it.product_id == p.id }
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedButton(onClick = { viewModel.setQuantity(state.quantity - 1) }) { Text("-") }
                            Text("Quantity: ${state.quantity}", Modifier.padding(horizontal = 12.dp))
                            OutlinedButton(onClick = { viewModel.setQuantity(state.quantity + 1) }) { Text("+") }
                        }
                        Button(
                            enabled = action == PurchaseAction.ADD || action == PurchaseAction.PRE_ORDER,
                            onClick = {
                                addError = viewModel.addToCart()
                                if (addError == null) navigator.openCartAfterAdd()
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                when (action) {
                                    PurchaseAction.ADD -> "Add to cart"
                                    PurchaseAction.PRE_ORDER -> "Pre-order"
                                    PurchaseAction.CLOSED -> "Closed now"
                                    PurchaseAction.OUT_OF_STOCK -> "Out of stock"
                                    PurchaseAction.DISPLAY_ONLY -> "Display only"
                                    PurchaseAction.UNAVAILABLE -> "Unavailable"
                                }
                            )
                        }
                        addError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = { if (accountViewModel.toggleWishlist(p.id, saved) == "auth") navigator.push(Route.Login) }) {
                                Text(if (saved) "Remove from wishlist" else "Save to wishlist")
                            }
                            p.vendor_whatsapp?.let { number ->
                                OutlinedButton(onClick = { openWhatsApp(context, number) }) { Text("WhatsApp") }
                            }
                        }
                    }
                }
                item {
                    SectionHeader("Reviews")
                    state.reviewSummary?.takeIf { it.count > 0 }?.let {
                        Text("★ ${"%.1f".format(it.avg_rating)} · ${it.count} reviews", Modifier.padding(horizontal = 16.dp))
                    }
                }
                items(state.reviews) { r ->
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        Text("★".repeat(r.rating) + " " + r.customer_name.orEmpty(), style = MaterialTheme.typography.bodySmall)
                        r.title?.let { Text(it, fontWeight = FontWeight.SemiBold) }
                        r.content?.let { Text(it) }
                    }
                }
                item {
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        if (state.reviewsLoadingMore) CircularProgressIndicator()
                        else if (!state.reviewsEndReached) TextButton(onClick = viewModel::loadMoreReviews) { Text("More reviews") }
                        else if (state.reviews.isEmpty()) Text("No reviews yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}

/** Chips in a row that scrolls sideways. */
@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) { content() }
}
