package shop.vybz.market.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Minimal single-activity navigator: a small back stack of [Route]s.
 * `switchTab` resets to a bottom-nav root; `push` goes deeper.
 */
class Navigator(start: Route) {
    /**
     * Starts with one entry, and pop never removes the last, so top always has a route.
     */
    val stack = mutableStateListOf(start)

    val top: Route get() = stack.last()

    fun push(route: Route) { stack.add(route) }

    fun pop() {
        if (stack.size > 1) stack.removeAt(stack.lastIndex)
    }

    /** Switch the bottom-nav tab: replace the root, drop any deeper screens. */
    fun switchTab(route: Route) {
        // If this tab's screen is already on top, the stack, including screens beneath, stays
        // unchanged.
        if (top != route) {
            stack.clear()
            stack.add(route)
        }
    }

    /**
     * Add-to-Cart → open the Cart: drop any prior cart instance from the
     * stack, then push a fresh one.
     */
    fun openCartAfterAdd() {
        // Keeps a single Cart: [Home, Cart, Product] becomes [Home, Product, Cart].
        stack.removeAll { it is Route.Cart }
        push(Route.Cart)
    }

    /**
     * "Keep shopping": pops when there is a screen beneath, otherwise
     * switches to home.
     */
    fun keepShopping() {
        if (stack.size > 1) pop() else switchTab(Route.Home)
    }

    /**
     * Auth-flow exit: pops auth screens (sign-in, register, forgot-password,
     * consent, block) off the top of the stack, keeping at least the root.
     */
    fun popAuth() {
        // Stops at the first non-auth screen from the top, so auth screens lower down stay.
        while (stack.size > 1 &&
            (top is Route.Login || top is Route.Register || top is Route.Forgot ||
                top is Route.Consent || top is Route.Blocked)
        ) {
            pop()
        }
    }
}
