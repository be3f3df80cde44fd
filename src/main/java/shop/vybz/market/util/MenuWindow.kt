package shop.vybz.market.util

import java.util.Calendar

/**
 * Menu day and time-window rules for restaurant dishes. Day keys are the lowercase
 * three-letter day names ("mon" … "sun"); times are local "HH:mm".
 */
object MenuWindow {
    private val DAY_KEYS = listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")

    /** What a dish says about when it is served. */
    interface MenuWindowItem {
        /** Days served; null or empty means every day. */
        val menuDays: List<String>?
        /** Daily serving window; null means all day. */
        val menuTimes: MenuTimeWindow?
    }

    /** A daily window from [start] to [end], both "HH:mm"; an end at or before the start runs past midnight. */
    data class MenuTimeWindow(val start: String, val end: String)

    enum class WindowState { BEFORE, OPEN, CLOSED }

    /** Where the time of day stands against an item's window. */
    data class WindowStatus(val state: WindowState)

    /** The menu day key of [now], e.g. "mon". */
    fun todayMenuKey(now: Calendar = Calendar.getInstance()): String = DAY_KEYS[now.get(Calendar.DAY_OF_WEEK) - 1]

    /** Whether the item is served on day [key]; "Monday" and "MON" count as "mon". */
    fun itemAvailableOn(item: MenuWindowItem, key: String): Boolean = daysUntilServed(item, key) == 0

    /**
     * Orders items by how many days after [key] they are next served (today first), then by
     * window start, all-day items before timed ones.
     */
    fun <T> daySortComparator(key: String, item: (T) -> MenuWindowItem): Comparator<T> =
        compareBy<T>({ daysUntilServed(item(it), key) }, { item(it).menuTimes?.let { w -> minutes(w.start) } ?: -1 })

    /** The item's window state at [now]; no window, or one that can't be read, counts as OPEN. */
    fun menuWindowStatus(item: MenuWindowItem, now: Calendar = Calendar.getInstance()): WindowStatus {
        val start = item.menuTimes?.let { minutes(it.start) }
        val end = item.menuTimes?.let { minutes(it.end) }
        if (start == null || end == null) return WindowStatus(WindowState.OPEN)
        val t = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val state = when {
            start < end -> if (t < start) WindowState.BEFORE else if (t >= end) WindowState.CLOSED else WindowState.OPEN
            // An overnight window (e.g. 18:00–02:00) is open on both sides of midnight.
            else -> if (t >= start || t < end) WindowState.OPEN else WindowState.BEFORE
        }
        return WindowStatus(state)
    }

    /** 0 when served on [key], else the days until the next served day; 7 when no day can be read. */
    private fun daysUntilServed(item: MenuWindowItem, key: String): Int {
        val days = item.menuDays
        if (days.isNullOrEmpty()) return 0
        val from = DAY_KEYS.indexOf(key)
        return days.map { DAY_KEYS.indexOf(it.trim().take(3).lowercase()) }
            .filter { it >= 0 }
            .minOfOrNull { (it - from + 7) % 7 } ?: 7
    }

    /** Minutes after midnight of "HH:mm" (seconds ignored), or null when unreadable. */
    private fun minutes(hhmm: String): Int? {
        val parts = hhmm.trim().split(":")
        val h = parts.getOrNull(0)?.toIntOrNull() ?: return null
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        return if (h in 0..24 && m in 0..59) h * 60 + m else null
    }
}
