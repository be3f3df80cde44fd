/*
 * Hosts the app's Compose UI. On creation it draws edge to edge, applies VybzTheme and a
 * full-screen background Surface, then hands AppRoot one ViewModel instance per area of the app,
 * all scoped to this activity.
 */
package shop.vybz.market

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import shop.vybz.market.ui.AppRoot
import shop.vybz.market.ui.AuthViewModel
import shop.vybz.market.ui.account.AccountViewModel
import shop.vybz.market.ui.browse.CategoryViewModel
import shop.vybz.market.ui.browse.HomeViewModel
import shop.vybz.market.ui.browse.ProductDetailViewModel
import shop.vybz.market.ui.browse.SearchViewModel
import shop.vybz.market.ui.browse.StoreViewModel
import shop.vybz.market.ui.browse.StoresViewModel
import shop.vybz.market.ui.cart.CartViewModel
import shop.vybz.market.ui.checkout.CheckoutViewModel
import shop.vybz.market.ui.orders.OrdersViewModel
import shop.vybz.market.ui.theme.VybzTheme

class MainActivity : ComponentActivity() {

    // Activity-scoped ViewModels: AuthViewModel uses the factory on its Companion,
    // all others share appVmFactory.
    private val authViewModel: AuthViewModel by viewModels { AuthViewModel.Factory }
    /**
     * The factory is lazy because `application` must not be read while the activity is being
     * constructed. It is first read when a ViewModel delegate resolves during composition, which
     * happens after onCreate has started.
     */
    private val appVmFactory: ViewModelProvider.Factory by lazy { ShopAppVmFactory(application) }
    /**
     * The `viewModels` delegates are lazy too. The factory is only asked for a new instance when
     * this activity's ViewModelStore holds none of that type, so the instances survive
     * configuration changes such as rotation.
     */
    private val homeViewModel: HomeViewModel by viewModels { appVmFactory }
    private val searchViewModel: SearchViewModel by viewModels { appVmFactory }
    private val categoryViewModel: CategoryViewModel by viewModels { appVmFactory }
    private val productViewModel: ProductDetailViewModel by viewModels { appVmFactory }
    private val storesViewModel: StoresViewModel by viewModels { appVmFactory }
    private val storeViewModel: StoreViewModel by viewModels { appVmFactory }
    private val cartViewModel: CartViewModel by viewModels { appVmFactory }
    private val checkoutViewModel: CheckoutViewModel by viewModels { appVmFactory }
    private val ordersViewModel: OrdersViewModel by viewModels { appVmFactory }
    private val accountViewModel: AccountViewModel by viewModels { appVmFactory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is called before setContent so the content is laid out behind the system bars from
        // the first frame.
        enableEdgeToEdge()
        setContent {
            VybzTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // AppRoot receives all eleven instances together, so every composable it
                    // passes them to shares one instance per type for the activity's lifetime
                    // rather than creating its own.
                    AppRoot(
                        authViewModel = authViewModel,
                        homeViewModel = homeViewModel,
                        searchViewModel = searchViewModel,
                        categoryViewModel = categoryViewModel,
                        productViewModel = productViewModel,
                        storesViewModel = storesViewModel,
                        storeViewModel = storeViewModel,
                        cartViewModel = cartViewModel,
                        checkoutViewModel = checkoutViewModel,
                        ordersViewModel = ordersViewModel,
                        accountViewModel = accountViewModel,
                    )
                }
            }
        }
    }
}
