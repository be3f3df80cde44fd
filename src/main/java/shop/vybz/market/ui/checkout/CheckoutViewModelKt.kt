@file:JvmName("CheckoutViewModelKt")

package shop.vybz.market.ui.checkout

import shop.vybz.market.core.network.SavedAddress

/**
 * Empty address form; only the country is prefilled.
 */
internal fun blankForm() = SavedAddress(id = 0, recipient = "",
    line1 = "", line2 = "", city = "", country = "Guyana")
