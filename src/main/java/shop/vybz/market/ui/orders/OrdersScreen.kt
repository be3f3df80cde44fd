/*
 * Renders the customer's order list in Compose: it reads OrdersViewModel state, picks a loading,
 * error, empty or list view, and sends card actions back to the view model. Screen-local flags
 * (cancelingOrder, reviewingOrder and the two location dialog flags) decide which dialog is drawn
 * over the Scaffold, and each dialog clears its own flag when it closes. Turning on location
 * sharing always goes through startWhenReady, which starts sharing, asks for location permissions,
 * or shows the location-off dialog. A detour to device location settings arms
 * checkLocationOnResume so the next ON_RESUME runs the gate again. Downloaded receipts come back
 * through viewModel.receiptReady, go to a share sheet, and are then cleared.
 */
package shop.vybz.market.ui.orders

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.launch
import shop.vybz.market.core.network.ApiOrder
import shop.vybz.market.core.network.ApiReview
import shop.vybz.market.service.LocationSharingService
import shop.vybz.market.ui.Navigator
import shop.vybz.market.ui.browse.EmptyBox
import shop.vybz.market.ui.browse.ErrorBox
import shop.vybz.market.ui.browse.LoadingBox
import shop.vybz.market.ui.browse.LocationOffDialog
import shop.vybz.market.ui.browse.LocationPermissionDialog
import shop.vybz.market.util.Format
import shop.vybz.market.util.Intents
import shop.vybz.market.util.LocationGate

/**
 * Screen entry point. When it enters composition it refreshes orders, syncs the sharing flag with
 * the service, and may ask for notification permission. Every dialog is declared after the
 * Scaffold, so it overlays the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdersScreen(viewModel: OrdersViewModel, navigator: Navigator) {
    // Delegated read, so any new state value from the view model recomposes the whole screen.
    val state by viewModel.state
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Non-null means the cancellation dialog is open for that order. OrderCard's onCancel sets it;
    // dismiss, Back and Send request clear it.
    var cancelingOrder by remember { mutableStateOf<ApiOrder?>(null) }

    // 13+: ask for POST_NOTIFICATIONS once on entry when it isn't granted yet.
    val notifPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* nothing to do with the result */ }
    // The runtime POST_NOTIFICATIONS request exists only from API 33 (TIRAMISU), so older devices
    // skip this block entirely.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED
    ) {
        // Keyed on Unit, so it launches once while this branch stays composed. A denial keeps the
        // branch and the same effect, so the prompt is not repeated until the screen re-enters
        // composition.
        LaunchedEffect(Unit) {
            notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Location-sharing toggle for a live delivery job, gated on location
    // permission and device location.
    var reviewingOrder by remember { mutableStateOf<ApiOrder?>(null) }
    // Set when permission is granted but device location is off, from either the grant callback or
    // the gate's NEEDS_DEVICE_LOCATION branch.
    var showLocationOffDialog by remember { mutableStateOf(false) }
    // Set only when permission is refused and LocationGate reports it as permanently denied;
    // otherwise the user gets a snackbar.
    var showLocationPermissionDialog by remember { mutableStateOf(false) }
    // Only the location-off dialog's settings button arms this; the ON_RESUME handler consumes it.
    var checkLocationOnResume by remember { mutableStateOf(false) }
    // The callback gets a permission-to-granted map. Any single true value counts, so a
    // coarse-only grant is enough to go on to the device-location check.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        if (results.values.any { it }) {
            if (LocationGate.deviceLocationEnabled(context)) viewModel.startLocationSharing()
            else showLocationOffDialog = true
        } else {
            // When the context is not an Activity, the permanent-denial check is skipped and the
            // snackbar path is taken.
            val activity = context as? Activity
            if (activity != null && LocationGate.permissionPermanentlyDenied(activity)) {
                showLocationPermissionDialog = true
            } else {
                // showSnackbar suspends, so it runs in the composition-bound scope rather than
                // inside the callback.
                scope.launch {
                    snackbarHostState.showSnackbar("Location permission is needed to share your location.")
                }
            }
        }
    }

    // The entry gate of the share toggle: no location perms → grant
    // prompt + wait for the grant result; perms without device location →
    // LocationOffDialog; already ready → just (re)start location sharing.
    fun startWhenReady() {
        // Each readiness outcome leads to a different next step. Only READY starts sharing right
        // away; the other two defer to the permission callback or to the dialog.
        when (LocationGate.readiness(context)) {
            LocationGate.Readiness.READY -> viewModel.startLocationSharing()
            // Fine and coarse are requested together. The answer lands in
            // locationPermissionLauncher's callback, which checks device location again before
            // starting.
            LocationGate.Readiness.NEEDS_PERMISSION ->
                locationPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            // The dialog's settings button later arms checkLocationOnResume, so the gate runs
            // again on return.
            LocationGate.Readiness.NEEDS_DEVICE_LOCATION -> showLocationOffDialog = true
        }
    }

    // ON_RESUME also fires on every ordinary resume. The flag limits the re-check to returns from
    // the device location settings.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (checkLocationOnResume) {
            // Cleared before calling the gate, so a gate that shows the dialog again cannot
            // re-trigger itself on the following resume.
            checkLocationOnResume = false
            startWhenReady()
        }
    }
    // One-shot on entry: sync with the service's actual sharing state.
    LaunchedEffect(Unit) {
        // Runs once per entry. It copies the service's running value into the view model so the
        // switch matches any sharing already in progress.
        viewModel.markSharing(LocationSharingService.running)
    }
    // Downloaded receipt PDF → hand it to a share sheet. Fires once per file.
    val receiptFile by viewModel.receiptReady
    // Keyed on the file: a non-null value is shared, then reset to null so recomposition never
    // shares it twice. The reset relaunches the effect with null, which does nothing.
    LaunchedEffect(receiptFile) {
        receiptFile?.let {
            Intents.sharePdf(context, it)
            viewModel.receiptReady.value = null
        }
    }
    // The order list loads every time the screen enters composition, not only the first time.
    LaunchedEffect(Unit) { viewModel.refresh() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("My Orders") },
                navigationIcon = {
                    IconButton(onClick = { navigator.pop() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
    ) { padding ->
        when {
            // Branch order matters: loading beats error, and error beats empty. For example,
            // loading=true with an error set still shows the loading box, and the list appears
            // only when orders is non-empty.
            state.loading -> LoadingBox("Loading your orders…")
            // The `!!` is covered by this branch's own null check. Retry calls the same refresh
            // used on entry.
            state.error != null -> ErrorBox(state.error!!) { viewModel.refresh() }
            // With no orders but pending payments, only this confirming message shows. The
            // pending-payments card lives in the list branch and is not drawn here.
            state.orders.isEmpty() -> EmptyBox(
                if (state.pendingPayments.isEmpty()) "No orders yet — your purchases land here."
                else "Your order is being confirmed…",
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Customer "where's my rider" banner for the active delivery job.
                state.activeDeliveryJob?.let { job ->
                    item {
                        // The rider banner is the first list item, and it exists only while
                        // state.activeDeliveryJob is non-null.
                        Card {
                            Column(Modifier.padding(12.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        // Known job statuses get rider-specific text. Any other
                                        // status falls back to the generic in-progress line.
                                        Text(
                                            when (job.status) {
                                                "accepted" -> "Rider ${job.rider_name ?: ""} is on the way to pick up your order"
                                                "picked_up" -> "Rider ${job.rider_name ?: ""} has your order — on the way"
                                                "dispatched" -> "A rider is being assigned to your delivery"
                                                else -> "Your delivery is in progress"
                                            }.trim(),
                                            fontWeight = FontWeight.Bold,
                                        )
                                        // takeLast(6) shows the id's last six characters, e.g.
                                        // "tx_9981abc123" → "Order …abc123". Ids of six characters
                                        // or fewer show in full.
                                        Text(
                                            "Order …${job.transaction_id.takeLast(6)}",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                }
                                // The sharing toggle appears only for live drop mode while the
                                // rider has accepted or picked up the order. For "dispatched" the
                                // banner shows with no switch.
                                if (job.drop_mode == "live" &&
                                    job.status in listOf("accepted", "picked_up")
                                ) {
                                    Spacer(Modifier.height(6.dp))
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(
                                            if (state.sharingLocation)
                                                "📡 Sharing live location with your rider"
                                            else
                                                "Help your rider find you — share live location",
                                            modifier = Modifier.weight(1f),
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                        // checked follows state.sharingLocation, not local state,
                                        // so the switch flips only once the view model updates.
                                        // Turning it on must pass the gate; turning it off stops
                                        // sharing directly.
                                        Switch(
                                            checked = state.sharingLocation,
                                            onCheckedChange = { on ->
                                                if (on) {
                                                    // Gate shows warnings (no location perms →
                                                    // Android system prompt; device location off →
                                                    // alert dialog).
                                                    startWhenReady()
                                                } else viewModel.stopLocationSharing()
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // This card is shown only when at least one payment is still unconfirmed, and it
                // sits after the rider banner.
                if (state.pendingPayments.isNotEmpty()) {
                    item {
                        Card {
                            Column(Modifier.padding(12.dp)) {
                                Text(
                                    "Payments awaiting confirmation",
                                    fontWeight = FontWeight.Bold,
                                )
                                // Each row shows the first 12 characters of the transaction id
                                // plus the amount. The ellipsis is appended even when the id is
                                // shorter.
                                state.pendingPayments.forEach { pp ->
                                    Text(
                                        "${pp.transaction_id.take(12)}… · ${Format.money(pp.amount)}",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                Text(
                                    "If you paid, confirmation usually lands within a minute. Stale checkouts expire after 20 minutes.",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
                // Items are keyed by order id so rows keep their identity across refreshes.
                // LazyColumn requires these keys to be unique and throws on duplicates.
                items(state.orders, key = { it.id }) { order ->
                    OrderCard(
                        order = order,
                        onViewReceipt = { transactionId ->
                            viewModel.downloadReceipt(transactionId) { msg ->
                                msg?.let { scope.launch { snackbarHostState.showSnackbar(it) } }
                            }
                        },
                        onCancel = { cancelingOrder = order },
                        onReview = { reviewingOrder = order },
                    )
                }
            }
        }
    }

    // The reason is remembered per order.id, so opening the dialog for a different order starts
    // with an empty field.
    cancelingOrder?.let { order ->
        var reason by remember(order.id) { mutableStateOf("") }
        // Send is enabled only for a non-blank reason, so whitespace-only input is blocked. The
        // dialog closes at once on send; the result comes back later as a snackbar through
        // showCancellationSnackbar.
        AlertDialog(
            onDismissRequest = { cancelingOrder = null },
            title = { Text("Request cancellation") },
            text = {
                Column {
                    Text(
                        "Ask to cancel \"${order.product_name ?: "this item"}\"? " +
                            "Merchants approve while the order is still pending.",
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { reason = it },
                        label = { Text("Reason (required)") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = reason.isNotBlank(),
                    onClick = {
                        viewModel.requestCancellation(order.id, reason) { msg ->
                            scope.launch { showCancellationSnackbar(snackbarHostState, msg) }
                        }
                        cancelingOrder = null
                    },
                ) { Text("Send request") }
            },
            dismissButton = {
                TextButton(onClick = { cancelingOrder = null }) { Text("Back") }
            },
        )
    }

    // Write-a-review: opened from a delivered order. Pre-fills the customer's
    // existing review (if any) and offers delete for it.
    reviewingOrder?.let { order ->
        ReviewDialog(
            order = order,
            viewModel = viewModel,
            onDismiss = { reviewingOrder = null },
            onSubmitted = { msg ->
                scope.launch { showReviewSavedSnackbar(snackbarHostState, msg) }
                reviewingOrder = null
            },
        )
    }

    // Location-sharing gate dialogs.
    if (showLocationOffDialog) {
        // Opening settings from here arms checkLocationOnResume, so sharing can start
        // automatically once the user comes back with location on.
        LocationOffDialog(
            onDismiss = { showLocationOffDialog = false },
            onOpenSettings = {
                showLocationOffDialog = false
                checkLocationOnResume = true
                LocationGate.openDeviceLocationSettings(context)
            },
        )
    }
    // This path opens app settings without arming the resume check. After granting permission
    // there, the user has to flip the switch again.
    if (showLocationPermissionDialog) {
        LocationPermissionDialog(
            onDismiss = { showLocationPermissionDialog = false },
            onOpenSettings = {
                showLocationPermissionDialog = false
                LocationGate.openAppSettings(context)
            },
        )
    }
}

/**
 * Maps a delivery status to a badge colour. Unlisted statuses, including "pending", fall back to
 * onSurfaceVariant.
 */
@Composable
private fun statusColor(s: String): Color = when (s) {
    "delivered" -> MaterialTheme.colorScheme.tertiary
    "cancelled" -> MaterialTheme.colorScheme.error
    "processing", "shipped", "out_for_delivery" -> MaterialTheme.colorScheme.primary
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}

/**
 * A stateless card: it only shows the order and reports taps. The caller's callbacks decide what
 * cancel, review and receipt do.
 */
@Composable
internal fun OrderCard(
    order: ApiOrder,
    onViewReceipt: (String) -> Unit,
    onCancel: () -> Unit,
    onReview: () -> Unit,
) {
    Card {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    order.product_name ?: "Item",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The badge background is the status colour at 15% alpha, with the label in the
                // full colour on top.
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = statusColor(order.delivery_status).copy(alpha = 0.15f),
                ) {
                    // Underscores become spaces, e.g. "out_for_delivery" → "out for delivery".
                    Text(
                        order.delivery_status.replace("_", " "),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        color = statusColor(order.delivery_status),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The if-expression is the right operand of +, so the service note is added only when
            // service_charge > 0. Example: quantity 2 with a charge gives "×2 · <total> incl.
            // <charge> service".
            Text(
                "×${order.quantity} · ${Format.money(order.total)}" +
                    if (order.service_charge > 0) " incl. ${Format.money(order.service_charge)} service" else "",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            order.tracking_number?.let {
                Text("Tracking: $it", style = MaterialTheme.typography.bodySmall)
            }
            // Statuses other than the three known ones are shown raw after "Cancellation".
            order.cancellation_request?.let { cr ->
                Text(
                    when (cr.status) {
                        "open" -> "Cancellation requested — awaiting the merchant"
                        "declined" -> "Cancellation declined"
                        "approved" -> "Cancellation approved"
                        else -> "Cancellation ${cr.status}"
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The Receipt button appears only when the order has a transaction id, and that id
                // is what gets passed up.
                order.transaction_id?.let { txid ->
                    OutlinedButton(onClick = { onViewReceipt(txid) }) { Text("Receipt") }
                }
                // The cancel button shows only for pending orders with no cancellation request.
                // Once any request exists, even a declined one, it stays hidden.
                if (order.delivery_status == "pending" && order.cancellation_request == null) {
                    OutlinedButton(onClick = onCancel) { Text("Request cancel") }
                }
                // Reviews are offered only for delivered orders, which opens ReviewDialog through
                // onReview.
                if (order.delivery_status == "delivered") {
                    Button(onClick = onReview) { Text("Review") }
                }
            }
        }
    }
}

// Write/edit/delete a review for the ordered product.
@Composable
private fun ReviewDialog(
    order: ApiOrder,
    viewModel: OrdersViewModel,
    onDismiss: () -> Unit,
    onSubmitted: (String?) -> Unit,
) {
    // Defaults are five stars and empty text, overwritten once an existing review loads. Nothing
    // is keyed, but the dialog leaves composition when reviewingOrder is cleared, so each opening
    // starts fresh.
    var rating by remember { mutableStateOf(5) }
    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    var existing by remember { mutableStateOf<ApiReview?>(null) }
    var loaded by remember { mutableStateOf(false) }
    val productId = order.product_id
    // With a null productId nothing loads, loaded stays false, and Submit stays disabled; the
    // dialog can then only be cancelled.
    LaunchedEffect(productId) {
        if (productId != null) {
            // The callback fills the fields from a found review, leaves the defaults when there is
            // none, and in both cases marks loading done.
            viewModel.myReview(productId) { review ->
                existing = review
                if (review != null) {
                    rating = review.rating
                    title = review.title.orEmpty()
                    content = review.content.orEmpty()
                }
                loaded = true
            }
        }
    }
    // The title and the confirm label switch to edit wording once an existing review has loaded.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (existing != null) "Edit review" else "Write a review") },
        text = {
            Column {
                Text(
                    order.product_name ?: "",
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.height(8.dp))
                // Tapping star N sets rating to N, and stars 1..N draw filled. Example: rating 3 →
                // ★★★☆☆.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    (1..5).forEach { star ->
                        TextButton(onClick = { rating = star }) {
                            Text(
                                if (star <= rating) "★" else "☆",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.titleLarge,
                            )
                        }
                    }
                }
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text("Title (optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = content,
                    onValueChange = { content = it },
                    label = { Text("Review (optional)") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = loaded,
                onClick = {
                    if (productId != null) {
                        // The existing review is passed along (null when none). The dialog stays
                        // open until the view model calls onSubmitted, whose handler closes it.
                        viewModel.submitReview(productId, existing, rating, title, content, onSubmitted)
                    }
                },
            ) { Text(if (existing != null) "Save" else "Submit") }
        },
        dismissButton = {
            Row {
                // Delete appears only after an existing review has loaded. A null result message
                // is replaced with "Review removed." before closing.
                if (existing != null) {
                    TextButton(onClick = {
                        viewModel.deleteReview(existing!!) { msg ->
                            onSubmitted(msg ?: "Review removed.")
                        }
                    }) { Text("Delete") }
                }
                // Cancel closes the dialog without sending anything.
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        },
    )
}
