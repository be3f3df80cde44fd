/*
 * Drives checkout from the view model's state and the signed-in session. It draws exactly one of
 * four views, in this order of checks: a sign-in prompt when there is no session, a loading box, a
 * payment status panel while a payment is under way, or the order form. The form sends every edit
 * to the view model and leaves submitting to it. A checkout link that appears in state is opened
 * in an outside app. The local setShareLiveLocation works with LocationGate and a permission
 * launcher to check location readiness when the opt-in is ticked. The pin picker is a dialog
 * controlled by a local flag. ChoiceRow, CheckRow and FormField are helpers that keep no state and
 * pass every change back through their callbacks.
 */
package shop.vybz.market.ui.checkout

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import shop.vybz.market.core.checkout.Fulfillment
import shop.vybz.market.ui.AuthViewModel
import shop.vybz.market.ui.Navigator
import shop.vybz.market.ui.Route
import shop.vybz.market.ui.browse.LoadingBox
import shop.vybz.market.ui.checkout.CheckoutUiState.PaymentState
import shop.vybz.market.util.Format
import shop.vybz.market.util.LocationGate

/** Checkout: fulfilment per store, address and pin, totals, then payment through the checkout link. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckoutScreen(viewModel: CheckoutViewModel, navigator: Navigator, authViewModel: AuthViewModel) {
    // The view model's state is read directly as Compose state, while the session is a flow
    // collected with the lifecycle.
    val state by viewModel.state
    val session by authViewModel.session.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The dialog flag lives only in this composition, not in the view model, so it is lost if the
    // composition is recreated.
    var showPin by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The live-location opt-in stays set whatever the answer: Orders asks again once a rider is on the way.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        scope.launch {
            // Any one grant is enough, fine or coarse, just as in LocationGate.permissionGranted.
            // The device setting must also be on, so a grant with location switched off still gets
            // the recheck message.
            if (results.values.any { it } && LocationGate.deviceLocationEnabled(context)) {
                showLocationReadySnackbar(snackbarHostState)
            } else {
                showRecheckLaterSnackbar(snackbarHostState)
            }
        }
    }
    // Ticking the opt-in checks location now; unticking asks nothing.
    fun setShareLiveLocation(on: Boolean) {
        // The view model is updated before any check, so the box reflects the tick whatever
        // readiness turns out to be.
        viewModel.setShareLiveLocation(on)
        if (!on) return
        // Readiness checks the permission before the device setting. A user missing both is asked
        // for the permission first, and the launcher callback then reports whether the device
        // setting is off.
        when (LocationGate.readiness(context)) {
            LocationGate.Readiness.READY -> scope.launch { showLocationOnSnackbar(snackbarHostState) }
            // Both permissions are requested together; the launcher's callback above handles the
            // answer.
            LocationGate.Readiness.NEEDS_PERMISSION -> locationPermissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            )
            LocationGate.Readiness.NEEDS_DEVICE_LOCATION -> scope.launch { showRecheckLaterSnackbar(snackbarHostState) }
        }
    }
    // Loads on entry and again once the user has signed in.
    LaunchedEffect(session) { viewModel.load() }
    // A new checkout link opens the payment page once.
    LaunchedEffect(state.checkoutUrl) {
        // Keyed on the URL, so recompositions with the same link do nothing and null is skipped.
        // If the link becomes null and then returns, the effect runs again and opens it again.
        state.checkoutUrl?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Checkout") },
                navigationIcon = {
                    IconButton(onClick = { navigator.pop() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
    ) { padding ->
        if (session == null) {
            // Without a session only the error and a sign-in button show; the form is never drawn.
            Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                state.error?.let { Text(it) }
                Button(onClick = { navigator.push(Route.Login) }) { Text("Sign in") }
            }
            return@Scaffold
        }
        // Loading is checked after the session, so a signed-out user sees the sign-in prompt even
        // while a load runs.
        if (state.loading) {
            LoadingBox("Loading checkout…")
            return@Scaffold
        }
        // Any state other than IDLE replaces the whole form with the payment panel.
        if (state.paymentState != PaymentState.IDLE) {
            Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (state.paymentState) {
                    PaymentState.AWAITING -> {
                        Text("Waiting for your payment to be confirmed…")
                        // Lets the user reopen the same payment page by hand after leaving it.
                        state.checkoutUrl?.let { url ->
                            Button(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }) {
                                Text("Open payment page")
                            }
                        }
                        OutlinedButton(onClick = { viewModel.dismissPayment() }) { Text("Cancel payment") }
                    }
                    PaymentState.STALLED -> {
                        state.paymentDetail?.let { Text(it) }
                        // Stalled waiting can be resumed without starting a new payment.
                        Button(onClick = { viewModel.resumePolling() }) { Text("Check again") }
                        OutlinedButton(onClick = { viewModel.dismissPayment() }) { Text("Cancel payment") }
                    }
                    PaymentState.SUCCESS -> {
                        Text("Payment confirmed — thank you!", style = MaterialTheme.typography.titleMedium)
                        state.confirmedTransactionId?.let { Text("Transaction $it") }
                        // The payment is dismissed before the tab switch.
                        Button(onClick = { viewModel.dismissPayment(); navigator.switchTab(Route.Home) }) {
                            Text("Keep shopping")
                        }
                    }
                    PaymentState.FAILED -> {
                        state.paymentDetail?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        // Only dismisses the payment; no new payment is started from here.
                        Button(onClick = { viewModel.dismissPayment() }) { Text("Try again") }
                    }
                    else -> {}
                }
            }
            return@Scaffold
        }
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One fulfilment choice per store; delivery only where Fulfillment allows it.
            state.groups.forEach { g ->
                Text(g.vendorName, style = MaterialTheme.typography.titleMedium)
                g.lines.forEach { Text("${it.quantity} × ${it.name}", style = MaterialTheme.typography.bodySmall) }
                // Pickup is always enabled, while delivery depends on each group's canDeliver.
                ChoiceRow("Pickup", g.chosen == "pickup", true) { viewModel.setChosen(g.vendorId, "pickup") }
                // Platform delivery gets a label without a fee. Otherwise the store's own fee is
                // shown in the label, for example "Delivery (G$500)" for an ownFee of 500.
                ChoiceRow(
                    if (g.info?.delivery_mode == "platform") "Vybz delivery" else "Delivery (${Format.money(g.ownFee)})",
                    g.chosen == "delivery",
                    g.canDeliver,
                ) { viewModel.setChosen(g.vendorId, "delivery") }
                // Nothing is drawn when Fulfillment gives no label for the group's info.
                Fulfillment.unavailableLabel(g.info)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }

            // With no saved addresses the choice list is hidden, and the form below is the only
            // source of the address.
            if (state.addresses.isNotEmpty()) {
                Text("Saved addresses", style = MaterialTheme.typography.titleMedium)
                state.addresses.forEach { a ->
                    ChoiceRow(a.label ?: "${a.full_name}, ${a.address}", state.selectedAddressId == a.id, true) {
                        viewModel.selectAddress(a.id)
                    }
                }
                // A null id means a new address, so this option is selected whenever no saved
                // address is.
                ChoiceRow("New address", state.selectedAddressId == null, true) { viewModel.selectAddress(null) }
            }

            Text("Delivery details", style = MaterialTheme.typography.titleMedium)
            val f = state.addressForm
            // Each field replaces the whole form with a changed copy through updateForm.
            FormField("Full name", f.full_name) { v -> viewModel.updateForm { it.copy(full_name = v) } }
            FormField("Email", f.email) { v -> viewModel.updateForm { it.copy(email = v) } }
            // A null phone shows as empty; once edited, the form holds a string rather than null.
            FormField("Phone", f.phone ?: "") { v -> viewModel.updateForm { it.copy(phone = v) } }
            FormField("Address", f.address) { v -> viewModel.updateForm { it.copy(address = v) } }
            FormField("City", f.city) { v -> viewModel.updateForm { it.copy(city = v) } }
            FormField("Country", f.country) { v -> viewModel.updateForm { it.copy(country = v) } }
            CheckRow("Save this address", state.saveThisAddress) { viewModel.setSaveThisAddress(it) }
            // Goes through the local setShareLiveLocation rather than the view model directly, so
            // ticking the box starts the location checks.
            CheckRow("Share live location with my rider", state.shareLiveLocation) { setShareLiveLocation(it) }

            // The drop-off pin, checked against the delivery zone.
            Text(
                if (f.lat != null && f.lng != null) "Pin: %.5f, %.5f".format(f.lat, f.lng) else "No drop-off pin yet",
            )
            // Only an explicit false shows the warning; null (zone not known) shows nothing.
            if (state.pinInsideZone == false) {
                Text("This pin is outside the delivery zone.", color = MaterialTheme.colorScheme.error)
            }
            OutlinedButton(onClick = { showPin = true }) { Text("Set pin on map") }

            // The quote runs in the view model; this line only reports that it is busy.
            if (state.quoteBusy) Text("Getting a delivery quote…")
            Text("Subtotal: ${Format.money(state.subtotal)}")
            Text("Tax: ${Format.money(state.tax)}")
            // Each delivery fee line appears only when its amount is above zero.
            if (state.ownShipping > 0) Text("Store delivery: ${Format.money(state.ownShipping)}")
            if (state.platformFee > 0) Text("Vybz delivery: ${Format.money(state.platformFee)}")
            // The total comes from state and is not summed here.
            Text("Total: ${Format.money(state.total)}", style = MaterialTheme.typography.titleMedium)

            // Local validation errors and general errors can show together, each in its own line.
            state.validationError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Disabled while submitting, so a second tap can't place the order twice.
            Button(
                onClick = { viewModel.submit() },
                enabled = !state.submitting,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (state.submitting) "Placing order…" else "Place order") }
        }
    }

    // The dialog sits outside the Scaffold's content, so it can open over whichever view is
    // showing.
    if (showPin) {
        val f = state.addressForm
        // The map centers on the form's pin when both coordinates are set, otherwise on
        // state.selectedPin. A pick sends the coordinates to the view model before the dialog
        // closes.
        PinPickerDialog(
            center = if (f.lat != null && f.lng != null) f.lat to f.lng else state.selectedPin,
            onDismiss = { showPin = false },
            onPicked = { lat, lng -> viewModel.setPin(lat, lng); showPin = false },
            serviceArea = state.zonePolygon,
        )
    }
}

/** A radio choice with its label; [enabled] false greys it out. */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, enabled: Boolean, onSelect: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, enabled, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With onClick null the radio has no click handling of its own, so the whole row is the
        // touch target, and enabled false disables both.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Text(label)
    }
}

/** A checkbox with its label. */
@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // As in ChoiceRow, the row's toggleable handles the click and the checkbox only draws the
        // state.
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label)
    }
}

/** One single-line field of the address form. */
@Composable
private fun FormField(label: String, value: String, onChange: (String) -> Unit) {
    // singleLine keeps Enter from adding line breaks to address values.
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}
