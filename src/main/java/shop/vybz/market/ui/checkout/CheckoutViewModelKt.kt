@file:JvmName("CheckoutViewModelKt")

package shop.vybz.market.ui.checkout

import shop.vybz.market.core.network.SavedAddress

/**
 * Empty address form; only the country is prefilled.
 */
internal fun blankForm() = SavedAddress(id = 0, full_name = "",
    address = "", city = "", country = "Guyana")
