/*
 * Shows the cart held by the view model: an empty message or a keyed lazy list of lines, then
 * totals and the exits to checkout or back to shopping. Subtotal and tax are worked out here from
 * the same item list the rows show, so the figures always match what is listed. Line actions go
 * through the row renderer built from the view model, coroutine scope, navigator and snackbar.
 * CartLineRow only draws one line and reports taps through its callbacks, and a quantity change is
 * passed as the new absolute quantity.
 */
package shop.vybz.market.ui.checkout

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import shop.vybz.market.core.cart.CartLine
import shop.vybz.market.core.cart.CartOps
import shop.vybz.market.ui.AuthViewModel
import shop.vybz.market.ui.Navigator
import shop.vybz.market.ui.Route
import shop.vybz.market.ui.browse.EmptyBox
import shop.vybz.market.ui.cart.CartViewModel
import shop.vybz.market.util.Format

/** Cart: its lines with quantity and remove, the totals, and the way on to checkout. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CartScreen(viewModel: CartViewModel, navigator: Navigator, authViewModel: AuthViewModel) {
    // Collecting with the lifecycle stops updates while the screen is stopped; each recomposition
    // reads the latest items.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val items = state.items
    // The scope and snackbar are created once per composition and handed to the row renderer, so
    // line actions can launch work and show messages on this scaffold.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    Scaffold(
        topBar = { TopAppBar(title = { Text("Your cart") }) },
        snackbarHost = { SnackbarHost(hostState = snackbar) },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            if (items.isEmpty()) {
                // Both branches take weight(1f), so the totals column stays at the bottom whether
                // or not the cart has lines.
                Column(Modifier.weight(1f)) { EmptyBox("Your cart is empty.") }
            } else {
                // Called on the class itself: passed as a function value, its invoke has no bridge
                // that Compose's lazy list could call.
                val row = CartLineItem(items, viewModel, scope, navigator, snackbar)
                LazyColumn(Modifier.weight(1f)) {
                    // Rows are built by index. The key joins five line fields with "|", so two
                    // lines for the same product that differ only in portion or option get
                    // separate keys, and Compose keeps each row's state with its own line when
                    // others are removed.
                    items(
                        items.size,
                        key = CartLineKey({ "${it.productId}|${it.optionKey}|${it.portion}|${it.priceOption}|${it.alternateLabel}" }, items),
                    ) { row(this, it) }
                }
            }
            // Totals are worked out even for an empty cart; checkout is then disabled but the
            // figures still show.
            val subtotal = CartOps.totalAmount(items)
            val tax = CartOps.taxTotal(items)
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Subtotal: ${Format.money(subtotal)}")
                Text("Tax: ${Format.money(tax)}")
                // For example, a subtotal of 1500 and tax of 210 show "Total: G$1,710".
                Text("Total: ${Format.money(subtotal + tax)}", style = MaterialTheme.typography.titleMedium)
                // Checkout needs a session; a signed-out user signs in first.
                Button(
                    onClick = { navigator.push(if (authViewModel.isSignedIn) Route.Checkout else Route.Login) },
                    enabled = items.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Checkout") }
                // Only navigates; the cart's contents are left as they are.
                OutlinedButton(onClick = { navigator.keepShopping() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Keep shopping")
                }
            }
        }
    }
}

/** One cart line: name and options (tap opens the product), price, quantity −/+ and remove. */
@Composable
fun CartLineRow(
    line: CartLine,
    onQuantityChanged: (Int) -> Unit,
    onRemove: () -> Unit,
    onOpenProduct: () -> Unit,
) {
    // Only the text column is clickable, so the quantity and remove buttons sit outside it and
    // never open the product.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f).clickable(onClick = onOpenProduct)) {
            Text(line.name, style = MaterialTheme.typography.titleSmall)
            // Up to three parts, with nulls dropped. The non-null option values are joined with ",
            // ", and a blank result counts as none. "Half portion" appears only for PORTION_HALF,
            // and the alternate label is added when present. For example, options {size: "Large",
            // spice: null} on a half portion give "Large · Half portion".
            val options = listOfNotNull(
                line.optionValues?.values?.filterNotNull()?.joinToString()?.ifBlank { null },
                line.portion.takeIf { it == CartLine.PORTION_HALF }?.let { "Half portion" },
                line.alternateLabel,
            )
            // When all three parts are missing, no options text is drawn at all.
            if (options.isNotEmpty()) Text(options.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            // Unit price and line total both come from the line; nothing is multiplied here.
            Text("${Format.money(line.unitPrice)} each · ${Format.money(line.lineTotal)}", style = MaterialTheme.typography.bodySmall)
        }
        // Quantity stays at 1 or more; removing is its own button.
        IconButton(onClick = { onQuantityChanged(line.quantity - 1) }, enabled = line.quantity > 1) {
            Icon(Icons.Filled.Remove, "Decrease")
        }
        Text("${line.quantity}")
        // There is no upper limit here; any cap must come from whatever handles the callback.
        IconButton(onClick = { onQuantityChanged(line.quantity + 1) }) { Icon(Icons.Filled.Add, "Increase") }
        // Remove is always enabled, whatever the quantity.
        IconButton(onClick = onRemove) { Icon(Icons.Filled.Delete, "Remove") }
    }
}
