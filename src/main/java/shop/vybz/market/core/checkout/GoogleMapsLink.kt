package shop.vybz.market.core.checkout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Extracts a coordinate pair from a Google Maps share-link or text.
 *
 * Handled forms:
 *  - `https://www.google.com/maps/place/.../@6.52,3.37,17z`       → `@lat,lng`
 *  - `https://www.google.com/maps/place/.../data=!3d6.52!4d3.37`  → `!3d lat !4d lng`
 *  - `https://www.google.com/maps?q=6.52,3.37` / `?query=` / `?destination=` / `?ll=` → query
 *  - `geo:6.52,3.37`                                               → geo URI
 *  - a bare `lat, lng` pair anywhere in the text
 *
 * Short links (`maps.app.goo.gl/...`, `goo.gl/maps/...`) carry no coords until
 * resolved — [looksLikeShortLink] + [resolve] follow the redirect.
 */
object GoogleMapsLink {

    /**
     * Checked first, so when a URL holds both forms, the !3d/!4d pair wins over @.
     */
    private val D_PARAMS = Regex("""!3d(-?\d{1,3}\.\d+)!4d(-?\d{1,3}\.\d+)""")
    private val AT_COORDS = Regex("""@(-?\d{1,2}\.\d+),(-?\d{1,3}\.\d+)""")
    /**
     * Accepts a plain comma, an encoded comma (%2C) or whitespace between the numbers.
     */
    private val QUERY_PARAM = Regex("""[?&](?:q|query|destination|ll)=(-?\d{1,2}\.\d+)(?:%2C|,|\s)+(-?\d{1,3}\.\d+)""")
    /**
     * The lookarounds stop matches inside longer numbers, e.g. "123.45,6.7" yields nothing.
     */
    private val BARE_PAIR = Regex("""(?<![\d.])(-?\d{1,2}\.\d+),\s*(-?\d{1,3}\.\d+)(?![\d.])""")
    private val URL = Regex("""https?://\S+""")

    /** Pull a `Pair(lat, lng)` from a maps URL / share text, or null. */
    fun parse(text: String): Pair<Double, Double>? {
        val s = text.trim()
        if (s.isEmpty()) return null
        if (s.startsWith("geo:")) {
            // Drops the query and parameters: "geo:6.52,3.37?z=10" → "6.52,3.37".
            return bare(s.removePrefix("geo:").substringBefore('?').substringBefore(';'))
        }
        D_PARAMS.find(s)?.let { return valid(it.groupValues[1], it.groupValues[2]) }
        AT_COORDS.find(s)?.let { return valid(it.groupValues[1], it.groupValues[2]) }
        QUERY_PARAM.find(s)?.let { return valid(it.groupValues[1], it.groupValues[2]) }
        // Fallback when no URL form matched.
        return bare(s)
    }

    /** True for Google's shortened-link hosts that need a redirect to decode. */
    fun looksLikeShortLink(text: String): Boolean =
        listOf("goo.gl", "maps.app").any { text.contains(it) }

    /**
     * Resolve a shortened link by following its redirect, then parse the final
     * URL (or its `Location` header). Null when the network/host doesn't cooperate.
     */
    suspend fun resolve(text: String): Pair<Double, Double>? = withContext(Dispatchers.IO) {
        // Only the first http(s) URL in the text is fetched.
        val url = URL.find(text)?.value ?: return@withContext null
        val request = Request.Builder().url(url).get().build()
        try {
            val client = OkHttpClient.Builder().followRedirects(true).build()
            client.newCall(request).execute().use {
                // After redirects are followed, the response's request URL is the final one.
                parse(it.request.url.toString())
                    ?: it.header("location")?.let { loc -> parse(loc) }
            }
        } catch (e: Exception) {
            // Any network or parse failure yields null rather than throwing.
            null
        }
    }

    private fun bare(text: String): Pair<Double, Double>? {
        val m = BARE_PAIR.find(text) ?: return null
        return valid(m.groupValues[1], m.groupValues[2])
    }

    private fun valid(latText: String, lngText: String): Pair<Double, Double>? {
        val lat = latText.toDoubleOrNull() ?: return null
        val lng = lngText.toDoubleOrNull() ?: return null
        // Inclusive bounds: 90.0 passes, 90.5 is rejected.
        if (lat < -90.0 || lat > 90.0 || lng < -180.0 || lng > 180.0) return null
        return lat to lng
    }
}
