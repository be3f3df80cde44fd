package shop.vybz.market.ui

import shop.vybz.market.core.auth.Gate

/**
 * A screen in the app. Routes are compared by value and mostly carry plain ids.
 */
sealed interface Route {
    data object Home : Route
    data object Cart : Route
    data object Orders : Route
    data object Account : Route
    data object Stores : Route
    data object Search : Route
    /**
     * Both fields count toward equality, so one categoryId under two names gives two distinct
     * routes.
     */
    data class CategoryPage(val categoryId: String, val name: String) : Route
    data class Store(val vendorId: Long) : Route
    data class Product(val productId: Long) : Route
    data object Login : Route
    data object Register : Route
    data object Forgot : Route
    data object Checkout : Route
    /**
     * Carries a raw email address, not an id.
     */
    data class Confirmation(val email: String) : Route
    /** Screen shown when access is stopped by the given [gate]. */
    data class Blocked(val gate: Gate) : Route
    data object Consent : Route
}
