/*
 * Shows a full-screen map dialog in which the point under a fixed centre marker becomes the
 * delivery pin, which is handed to onPicked when the user confirms. The composable keeps its state
 * in remembered MutableStates that it shares with the top-level helpers. The pin is written only
 * by syncPinToCenter, on first layout and on each map scroll; mapRef is filled by the AndroidView
 * factory and read by the zoom buttons, the link handler and the location button. useLink, moveTo
 * and the first location fix only pan the map, and the scroll listener then carries the pin along.
 * The MyLocation button checks location permission, or requests it, before enableMyLocation adds
 * an overlay that recentres the map on its first fix.
 */
package shop.vybz.market.ui.checkout

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.api.IGeoPoint
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import shop.vybz.market.core.checkout.GoogleMapsLink
import shop.vybz.market.ui.theme.VybzGold

/**
 * Full-screen dialog for picking a delivery pin: the user pans an OpenStreetMap view
 * (osmdroid) under a marker that stays in the centre; double-tap and the +/− buttons
 * zoom; MyLocation recentres on the device fix unless the user drags first. A Google
 * Maps link can be pasted instead. [serviceArea] is a list of [lat, lng] points shaded
 * on the map.
 */
@Composable
fun PinPickerDialog(
    center: Pair<Double, Double>?,
    onDismiss: () -> Unit,
    onPicked: (Double, Double) -> Unit,
    serviceArea: List<List<Double>>? = null,
) {
    val ctx = LocalContext.current
    // The pin starts at the caller's center, or at a fixed fallback coordinate when center is
    // null; its value is what "Use this pin" passes to onPicked.
    val pin = remember { mutableStateOf(center ?: Pair(6.8013, -58.1551)) }
    // This stays null until the AndroidView factory builds the map, and every reader null-checks
    // it, so taps that come before the map exists do nothing.
    val mapRef = remember { mutableStateOf<MapView?>(null) }
    // Keeping the overlay here lets repeated MyLocation taps reuse one overlay instead of adding a
    // new one each time.
    val myLoc = remember { mutableStateOf<MyLocationNewOverlay?>(null) }
    // True once the user has placed the pin by dragging or by a link; enableMyLocation clears it,
    // and a first location fix only moves the map while it is still false.
    val userMoved = remember { mutableStateOf(false) }
    val linkInput = remember { mutableStateOf("") }
    // True while a short link is being resolved; it disables the Use button and makes useLink
    // return early, so only one lookup runs at a time.
    val linkBusy = remember { mutableStateOf(false) }
    val linkError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Either a fine or a coarse grant is enough. If mapRef is null when the result arrives, the
    // grant is not acted on and the user has to tap the button again.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val fine = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true
        val coarse = grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        val mv = mapRef.value
        if ((fine || coarse) && mv != null) enableMyLocation(myLoc, userMoved, mv)
    }

    // Edge-to-edge dialog: pad the content by the largest of the system-bar,
    // mandatory-gesture and tappable-element insets of the host window.
    val view = LocalView.current
    val density = LocalDensity.current
    // rootWindowInsets is null when the view is not attached, so insets becomes null and the
    // padding below falls back to 0 at the top and 16dp at the bottom.
    val insets = remember(view) {
        view.rootWindowInsets?.let {
            val root = androidx.core.view.WindowInsetsCompat.toWindowInsetsCompat(it)
            val bars = root.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            val gest = root.getInsets(androidx.core.view.WindowInsetsCompat.Type.mandatorySystemGestures())
            val tap = root.getInsets(androidx.core.view.WindowInsetsCompat.Type.tappableElement())
            // Each edge takes the largest of the three values, e.g. a bottom of 48px for bars,
            // 60px for gestures and 0px for tappable elements gives 60px.
            androidx.core.graphics.Insets.of(
                maxOf(bars.left, gest.left, tap.left),
                maxOf(bars.top, gest.top, tap.top),
                maxOf(bars.right, gest.right, tap.right),
                maxOf(bars.bottom, gest.bottom, tap.bottom),
            )
        }
    }

    // Turning off the platform width lets the dialog fill the screen, and decorFitsSystemWindows =
    // false lets it draw under the system bars, which is why the insets are applied as padding by
    // hand.
    androidx.compose.ui.window.Dialog(
        onDismissRequest = onDismiss,
        properties = androidx.compose.ui.window.DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val statusTop = with(density) {
            (insets?.top ?: 0).toDp()
        }
        // The bottom gets an extra 16dp on top of the inset, so the confirm bar sits clear of the
        // navigation area.
        val navBottom = with(density) {
            (insets?.bottom ?: 0).toDp()
        } + 16.dp
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = statusTop, bottom = navBottom),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 4.dp, end = 16.dp, top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Outlined.Close, null)
                    }
                    Column(Modifier.weight(1f)) {
                        Text("Delivery pin", style = MaterialTheme.typography.titleLarge)
                        Text(
                            "Drag the map to place the pin — it stays in the centre. Double-tap or the +/− buttons zoom. Copperleaf delivery serves the shaded area" + if (serviceArea != null) "." else " — pins decide the route.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Paste-a-link: a shared Google Maps link can place the pin
                // instead of dragging the map.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 4.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        OutlinedTextField(
                            value = linkInput.value,
                            onValueChange = { linkInput.value = it; linkError.value = null },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("pin_link_field"),
                            singleLine = true,
                            placeholder = { Text("Or paste a Google Maps link") },
                            textStyle = MaterialTheme.typography.bodySmall,
                        )
                        // Use is enabled only when there is non-blank text and no lookup is
                        // running; useLink repeats both checks.
                        TextButton(
                            enabled = linkInput.value.isNotBlank() && !linkBusy.value,
                            modifier = Modifier.padding(start = 4.dp),
                            onClick = {
                                // A pin taken from a link is placed by the user, so a late location fix must not move it.
                                userMoved.value = true
                                useLink(
                                    scope, linkBusy, linkError, mapRef,
                                    linkInput.value,
                                )
                            },
                        ) { Text(if (linkBusy.value) "Opening…" else "Use") }
                    }
                    // The error text comes from useLink, either at once or when a short-link
                    // lookup fails.
                    linkError.value?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // The map box takes the height left over between the header and the bottom bar,
                // and the zoom and location buttons are layered over it.
                Box(Modifier.fillMaxWidth().weight(1f)) {
                AndroidView(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("pin_picker_map"),
                    factory = { mapCtx ->
                        // Host the map in a clipping FrameLayout so it stays
                        // inside its box.
                        val host = android.widget.FrameLayout(mapCtx).apply { clipChildren = true }
                        org.osmdroid.config.Configuration.getInstance().userAgentValue = mapCtx.packageName
                        MapView(mapCtx).also { mv ->
                            mapRef.value = mv
                            // Tiles come from osmdroid's standard Mapnik source; the user agent
                            // set just above is the app's package name and is sent with tile
                            // requests.
                            mv.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK)
                            mv.setMultiTouchControls(true)
                            // osmdroid's built-in zoom buttons are hidden because the Compose
                            // buttons below do that job.
                            mv.zoomController.setVisibility(
                                org.osmdroid.views.CustomZoomButtonsController.Visibility.NEVER,
                            )
                            // With the anchor at centre-bottom, the marker's tip sits on its
                            // position; syncPinToCenter then keeps that position on the map
                            // centre.
                            val marker = org.osmdroid.views.overlay.Marker(mv).apply {
                                position = GeoPoint(pin.value.first, pin.value.second)
                                setAnchor(org.osmdroid.views.overlay.Marker.ANCHOR_CENTER, org.osmdroid.views.overlay.Marker.ANCHOR_BOTTOM)
                            }
                            mv.overlays.add(marker)
                            // Shade the service area, if one is given.
                            serviceArea?.takeIf { it.isNotEmpty() }?.let { poly ->
                                mv.overlays.add(
                                    org.osmdroid.views.overlay.Polygon(mv).apply {
                                        // Each entry is read as [lat, lng] by index, so an entry
                                        // with fewer than two numbers throws; an empty list was
                                        // already skipped by takeIf.
                                        setPoints(poly.map { org.osmdroid.util.GeoPoint(it[0], it[1]) })
                                        outlinePaint.strokeWidth = 3f
                                        outlinePaint.color = VybzGold.toArgb()
                                        fillPaint.color = 0x14D4AF37u.toInt()
                                    },
                                )
                            }
                            // Centre on the starting pin once the view is laid out.
                            val start = pin.value
                            // The starting pin is captured before layout. The zoom and centre are
                            // only applied once the view has a size, and syncing afterwards makes
                            // the pin equal the centre the map actually settled on.
                            mv.addOnFirstLayoutListener { _, _, _, _, _ ->
                                mv.controller.setZoom(13.5)
                                mv.controller.setCenter(GeoPoint(start.first, start.second))
                                syncPinToCenter(marker, pin, mv.mapCenter)
                            }
                            mv.addMapListener(object : org.osmdroid.events.MapListener {
                                // This fires while the map pans, including pans from moveTo or a
                                // location fix, so the pin follows every move. Returning false
                                // leaves the event unconsumed.
                                override fun onScroll(event: org.osmdroid.events.ScrollEvent?): Boolean {
                                    syncPinToCenter(marker, pin, mv.mapCenter)
                                    return false
                                }
                                // Zooming keeps the centre, so the pin needs no update here.
                                override fun onZoom(event: org.osmdroid.events.ZoomEvent?): Boolean = false
                            })
                            // Double-tap zooms in.
                            val detector = android.view.GestureDetector(mapCtx, object : android.view.GestureDetector.SimpleOnGestureListener() {
                                override fun onDoubleTap(e: android.view.MotionEvent): Boolean {
                                    // Each double-tap adds one zoom level, e.g. 13.5 becomes 14.5.
                                    mv.controller.zoomTo(mv.zoomLevelDouble + 1.0)
                                    return true
                                }
                            })
                            // The detector only watches the events; returning false below lets
                            // MapView still handle them for panning and pinching.
                            mv.setOnTouchListener { _, ev ->
                                detector.onTouchEvent(ev)
                                // A drag means the user is placing the pin, so a
                                // later location fix must not move the map.
                                if (ev.actionMasked == android.view.MotionEvent.ACTION_MOVE) {
                                    userMoved.value = true
                                }
                                false
                            }
                            // The FrameLayout, not the map, is the view Compose holds, so
                            // onRelease finds the map as its child 0 and detaches it when the view
                            // leaves composition.
                            host.addView(mv)
                        }
                        host
                    },
                    onRelease = { host ->
                        (host.getChildAt(0) as? MapView)?.onDetach()
                    },
                )
                // Zoom buttons.
                Column(
                    Modifier.align(Alignment.BottomEnd).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each tap zooms one level in or out, and the safe calls make the taps no-ops
                    // until mapRef is set.
                    androidx.compose.material3.FilledTonalIconButton(
                        onClick = { mapRef.value?.controller?.zoomIn() },
                        colors = androidx.compose.material3.IconButtonDefaults.filledTonalIconButtonColors(
                            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
                        ),
                    ) { Icon(Icons.Outlined.Add, null) }
                    androidx.compose.material3.FilledTonalIconButton(
                        onClick = { mapRef.value?.controller?.zoomOut() },
                        colors = androidx.compose.material3.IconButtonDefaults.filledTonalIconButtonColors(
                            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
                        ),
                    ) { Icon(Icons.Outlined.Remove, null) }
                }
                // MyLocation fab
                androidx.compose.material3.FilledTonalIconButton(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(16.dp),
                    onClick = {
                        mapRef.value?.let {
                            // With either permission already granted, location starts at once;
                            // otherwise both permissions are requested and permLauncher finishes
                            // the job.
                            if (hasLocationPermission(ctx)) {
                                enableMyLocation(myLoc, userMoved, it)
                            } else {
                                permLauncher.launch(
                                    arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                    ),
                                )
                            }
                        }
                    },
                    colors = androidx.compose.material3.IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
                    ),
                ) {
                    Icon(Icons.Outlined.MyLocation, "My location")
                }
                }
                // Bottom bar: the pin's coordinates, cancel and confirm.
                Surface(tonalElevation = 3.dp) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 8.dp, top = 6.dp, end = 16.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The coordinates are shown to five decimal places and redraw whenever a
                        // scroll changes pin.
                        Text(
                            "Pin: %.5f, %.5f".format(pin.value.first, pin.value.second),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        TextButton(onClick = onDismiss) { Text("Cancel") }
                        // Confirming only calls onPicked with the current pin; closing the dialog
                        // is left to the caller.
                        Button(
                            modifier = Modifier.padding(start = 4.dp),
                            onClick = { onPicked(pin.value.first, pin.value.second) },
                        ) { Text("Use this pin") }
                    }
                }
            }
        }
    }

    }

/** Moves the pin and its marker to the map's [center]; `in` lets nullable pin states pass too. */
internal fun syncPinToCenter(marker: Marker, pin: MutableState<in Pair<Double, Double>>, center: IGeoPoint) {
    // The state and the marker are both set from the same centre, so the coordinates shown in the
    // bottom bar always match where the marker is drawn.
    pin.value = Pair(center.latitude, center.longitude)
    marker.position = GeoPoint(center.latitude, center.longitude)
}

/** Move the map to the place in a pasted Google Maps link: coordinates in the link
 *  are used directly, short links are resolved in the background. */
private fun useLink(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    mapRef: MutableState<MapView?>,
    link: String,
) {
    // Blank input and a lookup already in progress both return without touching the error message.
    val trimmed = link.trim()
    if (trimmed.isEmpty()) return
    if (busy.value) return
    error.value = null
    // Coordinates read directly from the link move the map at once, with no busy state and no
    // background work.
    val direct = GoogleMapsLink.parse(trimmed)
    if (direct != null) {
        moveTo(mapRef.value, direct.first, direct.second)
        return
    }
    // A short link is resolved in a coroutine on the dialog's scope; busy is raised before it
    // starts and cleared before the result is applied.
    if (GoogleMapsLink.looksLikeShortLink(trimmed)) {
        busy.value = true
        scope.launch {
            val hit = GoogleMapsLink.resolve(trimmed)
            busy.value = false
            if (hit != null) {
                moveTo(mapRef.value, hit.first, hit.second)
            } else {
                // A failed lookup shows an error and leaves the map where it was.
                error.value = "Couldn't open that link — drag the map instead"
            }
        }
        return
    }
    // Reached when the text has no readable coordinates and does not look like a short link.
    error.value = "No coordinates found in that link"
}

/** Animate the map to a coordinate, zooming in if it is still far out. */
private fun moveTo(map: MapView?, lat: Double, lng: Double) {
    // A null map means the view has not been built yet, and the move is dropped.
    val mv = map ?: return
    mv.controller.animateTo(GeoPoint(lat, lng))
    // The map only zooms in when it is far out: from 13.5 it goes to 17 over 400 ms, while at 16.8
    // it keeps its zoom.
    if (mv.zoomLevelDouble < 16.5) mv.controller.zoomTo(17.0, 400L)
}

/**
 * Either the fine or the coarse location permission is enough to enable the overlay.
 */
private fun hasLocationPermission(ctx: Context): Boolean =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

@SuppressWarnings("MissingPermission")
private fun enableMyLocation(
    overlayHolder: MutableState<MyLocationNewOverlay?>,
    userMoved: MutableState<Boolean>,
    map: MapView,
) {
    // The first call creates the overlay and adds it to the map; later calls reuse the one stored
    // in overlayHolder.
    val ov = overlayHolder.value ?: MyLocationNewOverlay(map)
        .also {
            overlayHolder.value = it
            map.overlays.add(it)
        }
    // Enabling only when it is off avoids restarting location updates on repeated taps.
    if (!ov.isMyLocationEnabled) ov.enableMyLocation()
    // Asking for MyLocation clears the drag flag; the first fix then recentres the
    // map unless the user drags again before it arrives.
    userMoved.value = false
    ov.runOnFirstFix {
        // The recentring is posted to the map view so that the controller calls run on its UI
        // thread.
        map.post {
            // userMoved is read when the posted task runs, so a drag made between the tap and the
            // fix still keeps the map where the user put it.
            if (!userMoved.value) {
                val loc = ov.lastFix
                if (loc != null) {
                    map.controller.animateTo(GeoPoint(loc.latitude, loc.longitude))
                    // The zoom is only raised to 15, never lowered: 13.5 becomes 15, and 17 stays
                    // 17.
                    if (map.zoomLevelDouble < 15.0) map.controller.setZoom(15.0)
                }
            }
        }
    }
}
