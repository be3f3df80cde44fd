package shop.vybz.market.core.checkout

/**
 * Ray-casting point-in-polygon test of a delivery pin against a delivery zone.
 *
 * [vertices] is a polygon of `[lat, lng]` pairs. Uses lng as the x axis.
 */
object PointInZone {

    /** Shown to the buyer when their chosen delivery pin falls outside the zone. */
    const val OUTSIDE_HINT =
        "Your pin is outside the Vybz delivery zone (the shaded area on the map) — " +
            "move it inside for delivery, or choose in-store pickup."

    fun inside(lat: Double, lng: Double, vertices: List<List<Double>>): Boolean {
        // Fewer than three vertices cannot enclose an area.
        if (vertices.size < 3) return false
        var inside = false
        var j = vertices.size - 1
        for (i in vertices.indices) {
            val yi = vertices[i][0]; val xi = vertices[i][1]
            val yj = vertices[j][0]; val xj = vertices[j][1]
            // The straddle check guarantees yj != yi, so the division never divides by zero.
            val intersect = (yi > lat) != (yj > lat) &&
                lng < (xj - xi) * (lat - yi) / (yj - yi) + xi
            // An odd number of crossings means inside.
            if (intersect) inside = !inside
            j = i
        }
        return inside
    }
}
