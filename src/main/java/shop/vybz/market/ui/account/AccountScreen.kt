package shop.vybz.market.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import shop.vybz.market.core.network.SavedAddress
import shop.vybz.market.core.network.SavedItem
import shop.vybz.market.ui.AuthViewModel
import shop.vybz.market.ui.Navigator
import shop.vybz.market.ui.Route
import shop.vybz.market.ui.browse.LoadingBox
import shop.vybz.market.util.Format

/**
 * The account hub: profile contact details, orders, addresses, saved lists, favourite stores,
 * reorder subscriptions, support tickets and sign-out; signed out, the ways to sign in.
 */
@Composable
fun AccountScreen(viewModel: AccountViewModel, authViewModel: AuthViewModel, navigator: Navigator) {
    val session by authViewModel.session.collectAsStateWithLifecycle()
    val state by viewModel.state
    // Reloads on entry and whenever the session comes or goes.
    LaunchedEffect(session) { viewModel.refresh() }

    if (session == null) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Your account", style = MaterialTheme.typography.headlineSmall)
            Text("Sign in to see your orders, addresses and saved items.")
            Button(onClick = { navigator.push(Route.Login) }) { Text("Sign in") }
            OutlinedButton(onClick = { navigator.push(Route.Register) }) { Text("Create account") }
        }
        return
    }
    if (state.loading) {
        LoadingBox("Loading your account…")
        return
    }

    // Non-null while its dialog is open: the address being added (id 0) or edited, the ticket
    // being replied to, and whether a new ticket is being written.
    var addressForm by remember { mutableStateOf<SavedAddress?>(null) }
    var replyTicketId by remember { mutableStateOf<Long?>(null) }
    var newTicket by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        ProfileSection(state, viewModel)
        Button(onClick = { navigator.push(Route.Orders) }, Modifier.fillMaxWidth()) { Text("Orders") }

        Section("Addresses")
        TextButton(onClick = { addressForm = SavedAddress() }) { Text("Add address") }
        state.addresses.forEach { a ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(a.label ?: a.full_name, fontWeight = FontWeight.Bold)
                    Text(listOf(a.address, a.city, a.country).filter { it.isNotBlank() }.joinToString(", "))
                    Row {
                        TextButton(onClick = { addressForm = a }) { Text("Edit") }
                        TextButton(onClick = { viewModel.deleteAddress(a.id) }) { Text("Delete") }
                    }
                }
            }
        }

        Section("Wishlist")
        state.savedLists.wishlist.forEach { SavedItemRow(it, "Save for later", viewModel) }
        Section("Saved for later")
        state.savedLists.save_for_later.forEach { SavedItemRow(it, "Move to wishlist", viewModel) }

        Section("Favourite stores")
        state.favorites.forEach { f -> Text(f.vendor?.business_name ?: "Store #${f.vendor_id}") }

        Section("Reorder subscriptions")
        state.subscriptions.forEach { s ->
            Row {
                Text(
                    "${s.product?.name ?: "Product #${s.product_id}"} · every ${s.frequency_days} days · ${s.status}",
                    Modifier.weight(1f),
                )
                if (s.status == "active") {
                    TextButton(onClick = { viewModel.setSubscriptionStatus(s.id, "paused") }) { Text("Pause") }
                } else {
                    TextButton(onClick = { viewModel.setSubscriptionStatus(s.id, "active") }) { Text("Resume") }
                }
            }
        }

        Section("Support")
        TextButton(onClick = { newTicket = true }) { Text("New ticket") }
        state.tickets.forEach { t ->
            Row {
                Text("${t.subject} · ${t.status}", Modifier.weight(1f))
                TextButton(onClick = { replyTicketId = t.id }) { Text("Reply") }
            }
        }

        OutlinedButton(onClick = { authViewModel.logout() }, Modifier.fillMaxWidth()) { Text("Sign out") }
    }

    addressForm?.let { form ->
        AddressDialog(form, state.error, onDismiss = { addressForm = null }) { edited ->
            // Id 0 is a new address; the dialog stays open on failure.
            viewModel.saveAddress(edited.id.takeIf { it != 0L }, edited) { err -> if (err == null) addressForm = null }
        }
    }
    if (newTicket) {
        TicketDialog("New support ticket", withSubject = true, onDismiss = { newTicket = false }) { subject, body ->
            viewModel.createTicket(subject, body)
            newTicket = false
        }
    }
    replyTicketId?.let { id ->
        TicketDialog("Reply to ticket", withSubject = false, onDismiss = { replyTicketId = null }) { _, body ->
            viewModel.replyTicket(id, body)
            replyTicketId = null
        }
    }
}

/** Name and WhatsApp number, editable in place. */
@Composable
private fun ProfileSection(state: AccountUiState, viewModel: AccountViewModel) {
    var name by remember(state.profile) { mutableStateOf(state.profile?.name.orEmpty()) }
    var whatsapp by remember(state.profile) { mutableStateOf(state.profile?.whatsapp_number.orEmpty()) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Section("Profile")
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
        OutlinedTextField(whatsapp, { whatsapp = it }, Modifier.fillMaxWidth(), label = { Text("WhatsApp number") }, singleLine = true)
        Button(onClick = { viewModel.updateProfile(name, whatsapp) {} }) { Text("Save contact details") }
    }
}

/** A saved item with its price and the three moves: to the cart, off the list, to [otherList]. */
@Composable
private fun SavedItemRow(item: SavedItem, otherList: String, viewModel: AccountViewModel) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(item.product?.name ?: "Item", fontWeight = FontWeight.Bold)
            item.product?.let { Text(Format.money(it.price)) }
            Row {
                // moveToCart answers at once: null when added, else the reason shown as the error.
                TextButton(onClick = { viewModel.moveToCart(item)?.let(viewModel::notifyError) }) { Text("Move to cart") }
                TextButton(onClick = { viewModel.removeSaved(item) }) { Text("Remove") }
                TextButton(onClick = { viewModel.moveList(item) }) { Text(otherList) }
            }
        }
    }
}

@Composable
private fun Section(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}

/** Add or edit a saved address; [error] is the last failure to show. */
@Composable
private fun AddressDialog(start: SavedAddress, error: String?, onDismiss: () -> Unit, onSave: (SavedAddress) -> Unit) {
    var a by remember { mutableStateOf(start) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (start.id == 0L) "New address" else "Edit address") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Field("Label", a.label.orEmpty()) { a = a.copy(label = it) }
                Field("Full name", a.full_name) { a = a.copy(full_name = it) }
                Field("Phone", a.phone.orEmpty()) { a = a.copy(phone = it) }
                Field("Email", a.email) { a = a.copy(email = it) }
                Field("Address", a.address) { a = a.copy(address = it) }
                Field("City", a.city) { a = a.copy(city = it) }
                Field("Country", a.country) { a = a.copy(country = it) }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(a) }) { Text("Save address") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** A new ticket (subject and message) or a reply (message only). */
@Composable
private fun TicketDialog(title: String, withSubject: Boolean, onDismiss: () -> Unit, onSend: (String, String) -> Unit) {
    var subject by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                if (withSubject) Field("Subject", subject) { subject = it }
                OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth(), label = { Text("Message") })
            }
        },
        confirmButton = {
            TextButton(onClick = { onSend(subject, body) }, enabled = body.isNotBlank() && (!withSubject || subject.isNotBlank())) {
                Text("Send")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}
