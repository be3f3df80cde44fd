/*
 * Builds the app's whole screen from one navigation stack whose top route picks the content, with
 * a bottom bar of five tabs on tab-root routes only. Auth, session and cart state come in as
 * lifecycle-aware state. Auth events are turned into pushes and pops on the stack. Each handled
 * event except SessionExpired is consumed right away; SessionExpired stays set so a dialog can
 * show until the user answers it. All view models are created by the caller and passed down to the
 * screen for the current route.
 */
package shop.vybz.market.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import shop.vybz.market.core.push.PushTokenUploader
import shop.vybz.market.ui.account.AccountScreen
import shop.vybz.market.ui.account.AccountViewModel
import shop.vybz.market.ui.auth.BlockedScreen
import shop.vybz.market.ui.auth.ConfirmationScreen
import shop.vybz.market.ui.auth.ConsentScreen
import shop.vybz.market.ui.auth.LoginScreen
import shop.vybz.market.ui.auth.RegisterScreen
import shop.vybz.market.ui.browse.CategoryScreen
import shop.vybz.market.ui.browse.CategoryViewModel
import shop.vybz.market.ui.browse.HomeScreen
import shop.vybz.market.ui.browse.HomeViewModel
import shop.vybz.market.ui.browse.ProductDetailScreen
import shop.vybz.market.ui.browse.ProductDetailViewModel
import shop.vybz.market.ui.browse.SearchScreen
import shop.vybz.market.ui.browse.SearchViewModel
import shop.vybz.market.ui.browse.StoreScreen
import shop.vybz.market.ui.browse.StoreViewModel
import shop.vybz.market.ui.browse.StoresScreen
import shop.vybz.market.ui.browse.StoresViewModel
import shop.vybz.market.ui.cart.CartViewModel
import shop.vybz.market.ui.checkout.CartScreen
import shop.vybz.market.ui.checkout.CheckoutScreen
import shop.vybz.market.ui.checkout.CheckoutViewModel
import shop.vybz.market.ui.orders.OrdersScreen
import shop.vybz.market.ui.orders.OrdersViewModel

/**
 * App root: the 5-tab bottom bar plus stacked screens. Only the top route is
 * shown; the bar is hidden on pushed routes. Auth routes (login / register /
 * consent / blocked) are pushed and popped over whatever was showing.
 */
private val TABS = listOf(
    Tab(Route.Home, "Home", Icons.Outlined.Home, Icons.Filled.Home),
    Tab(Route.Search, "Search", Icons.Outlined.Search, Icons.Filled.Search),
    Tab(Route.Stores, "Stores", Icons.Outlined.Storefront, Icons.Filled.Storefront),
    Tab(Route.Cart, "Cart", Icons.Outlined.ShoppingCart, Icons.Filled.ShoppingCart),
    Tab(Route.Account, "Account", Icons.Outlined.Person, Icons.Filled.Person),
)

/**
 * Recomposes when auth UI state, session or cart state changes; the navigator's own state decides
 * which route renders.
 */
@Composable
fun AppRoot(
    authViewModel: AuthViewModel,
    homeViewModel: HomeViewModel,
    searchViewModel: SearchViewModel,
    categoryViewModel: CategoryViewModel,
    productViewModel: ProductDetailViewModel,
    storesViewModel: StoresViewModel,
    storeViewModel: StoreViewModel,
    cartViewModel: CartViewModel,
    checkoutViewModel: CheckoutViewModel,
    ordersViewModel: OrdersViewModel,
    accountViewModel: AccountViewModel,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so events
    // arriving in the background are read on return.
    val auth by authViewModel.ui.collectAsStateWithLifecycle()
    val session by authViewModel.session.collectAsStateWithLifecycle()
    val cartState by cartViewModel.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // remember keeps the stack across recompositions but not across activity recreation, after
    // which it starts again at Home.
    val nav = rememberNavigator()

    // Boot once.
    LaunchedEffect(Unit) { authViewModel.boot() }

    // Upload the push token whenever a session is present.
    LaunchedEffect(session) {
        // Runs again for every new non-null session value, so each sign-in uploads once; a null
        // session (signed out) uploads nothing.
        if (session != null) PushTokenUploader.upload(ctx)
    }

    // Consume auth events as navigation.
    LaunchedEffect(auth.event) {
        // The effect is keyed on the event value, so it restarts only when the event changes to an
        // unequal value.
        when (val e = auth.event) {
            is AuthEvent.SignedIn -> { nav.popAuth(); authViewModel.consumeEvent() }
            is AuthEvent.ConsentNeeded -> {
                // Guards against stacking a second Consent screen when the event repeats while
                // consent is already on top.
                if (nav.top !is Route.Consent) nav.push(Route.Consent)
                authViewModel.consumeEvent()
            }
            is AuthEvent.Blocked -> { nav.popAuth(); nav.push(Route.Blocked(e.gate)); authViewModel.consumeEvent() }
            is AuthEvent.ConfirmationSent -> {
                // While Consent is on top, a confirmation event is consumed without any
                // navigation.
                if (nav.top !is Route.Consent) {
                    // Replaces Register rather than stacking over it, e.g. [Home, Login, Register]
                    // becomes [Home, Login, Confirmation(email)].
                    if (nav.top is Route.Register) nav.pop()
                    nav.push(Route.Confirmation(e.email))
                }
                // Consumed in both branches so the same event cannot trigger navigation twice.
                authViewModel.consumeEvent()
            }
            is AuthEvent.SessionExpired, null -> {}
            else -> authViewModel.consumeEvent()
        }
    }

    // System back pops the stack before leaving the app.
    BackHandler(enabled = nav.stack.size > 1) { nav.pop() }

    // Read once here so the bar, selection and content all use the same top route in this
    // composition.
    val top = nav.top
    // Bottom bar visible on the tab root routes only.
    val tabRoots = TABS.map { it.route }
    // Uses equality against the five tab routes, so any pushed route such as Product or Checkout
    // hides the bar.
    val showBar = top in tabRoots

    Scaffold(
        bottomBar = {
            if (showBar) {
                NavigationBar {
                    TABS.forEach { tab ->
                        val selected = top == tab.route
                        NavigationBarItem(
                            selected = selected,
                            onClick = { nav.switchTab(tab.route) },
                            icon = {
                                if (tab.route == Route.Cart) {
                                    // Sums quantities, not lines: two items with quantities 2 and
                                    // 3 show "5"; the badge is left empty at 0.
                                    val count = cartState.items.sumOf { it.quantity }
                                    BadgedBox(badge = {
                                        if (count > 0) Badge { Text("$count") }
                                    }) {
                                        Icon(if (selected) tab.selectedIcon else tab.icon, contentDescription = tab.label)
                                    }
                                } else {
                                    Icon(if (selected) tab.selectedIcon else tab.icon, contentDescription = tab.label)
                                }
                            },
                            label = { Text(tab.label) },
                        )
                    }
                }
            }
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // Binding top to route lets the data-carrying routes expose their fields (productId,
            // vendorId, email, gate) to their screens.
            when (val route = top) {
                Route.Home -> HomeScreen(homeViewModel, nav)
                Route.Search -> SearchScreen(searchViewModel, nav)
                Route.Stores -> StoresScreen(storesViewModel, nav)
                Route.Cart -> CartScreen(cartViewModel, nav, authViewModel)
                Route.Account -> AccountScreen(accountViewModel, authViewModel, nav)
                is Route.CategoryPage -> CategoryScreen(categoryViewModel, nav, route.categoryId, route.name)
                is Route.Product -> ProductDetailScreen(productViewModel, nav, route.productId, cartViewModel, accountViewModel, authViewModel)
                is Route.Store -> StoreScreen(storeViewModel, nav, route.vendorId, authViewModel)
                Route.Checkout -> CheckoutScreen(checkoutViewModel, nav, authViewModel)
                Route.Orders -> OrdersScreen(ordersViewModel, nav)
                Route.Login -> LoginScreen(authViewModel, nav)
                Route.Register -> RegisterScreen(authViewModel, nav)
                is Route.Confirmation -> ConfirmationScreen(route.email, authViewModel, nav)
                // Forgot renders the same LoginScreen as Login.
                Route.Forgot -> LoginScreen(authViewModel, nav)
                // ConsentScreen gets no navigator, so leaving it depends on the auth events
                // handled above, such as SignedIn calling popAuth.
                Route.Consent -> ConsentScreen(authViewModel)
                is Route.Blocked -> BlockedScreen(route.gate, authViewModel, nav)
            }
        }
    }

    // Session-expired dialog.
    if (auth.event is AuthEvent.SessionExpired) {
        // Drawn after the Scaffold so it sits above the current screen; "Sign in" consumes the
        // event and then pushes Login, while dismissing or "Not now" only consumes it.
        AlertDialog(
            onDismissRequest = { authViewModel.consumeEvent() },
            confirmButton = {
                TextButton(onClick = { authViewModel.consumeEvent(); nav.push(Route.Login) }) { Text("Sign in") }
            },
            dismissButton = { TextButton(onClick = { authViewModel.consumeEvent() }) { Text("Not now") } },
            title = { Text("Session expired") },
            text = { Text("Please sign in again to continue.") },
        )
    }
}

/** Navigator starting at Home, kept across recompositions. */
@Composable private fun rememberNavigator(): Navigator = remember { Navigator(Route.Home) }
