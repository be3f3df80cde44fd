package shop.vybz.market.ui.checkout

import androidx.compose.runtime.MutableState
import kotlin.Pair
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/** Fired on every pan/zoom — moves the pin to the new map center. Handlers
 *  return `false` so osmdroid's own pan/zoom handling still runs. */
internal class PinMapListener(
    private val map: MapView,
    private val marker: Marker,
    private val pin: MutableState<Pair<Double, Double>?>
) : MapListener {
    /**
     * Both events run the same sync, so the pin follows the map center whether the user pans or
     * zooms.
     */
    override fun onScroll(event: ScrollEvent): Boolean { syncPinToCenter(marker, pin, map.mapCenter); return false }
    override fun onZoom(event: ZoomEvent): Boolean { syncPinToCenter(marker, pin, map.mapCenter); return false }
}
