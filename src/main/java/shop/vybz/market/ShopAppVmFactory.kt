/*
 * Builds the app's view models for a ViewModelProvider.Factory. create checks the requested class
 * against ten known view model classes and constructs the match with the Application given to the
 * factory. Any other class throws IllegalStateException.
 */
package shop.vybz.market

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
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

class ShopAppVmFactory(private val app: Application) : ViewModelProvider.Factory {
    /**
     * The cast to T is unchecked, but each branch builds an instance of exactly the class it
     * matched, so the cast holds.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when {
        modelClass == HomeViewModel::class.java -> HomeViewModel(app) as T
        modelClass == SearchViewModel::class.java -> SearchViewModel(app) as T
        modelClass == CategoryViewModel::class.java -> CategoryViewModel(app) as T
        modelClass == ProductDetailViewModel::class.java -> ProductDetailViewModel(app) as T
        modelClass == StoresViewModel::class.java -> StoresViewModel(app) as T
        modelClass == StoreViewModel::class.java -> StoreViewModel(app) as T
        modelClass == CartViewModel::class.java -> CartViewModel(app) as T
        modelClass == CheckoutViewModel::class.java -> CheckoutViewModel(app) as T
        modelClass == OrdersViewModel::class.java -> OrdersViewModel(app) as T
        modelClass == AccountViewModel::class.java -> AccountViewModel(app) as T
        else -> throw IllegalStateException("Unknown ViewModel ${modelClass.name}")
    }
}
