package shop.vybz.market.util

import java.util.Locale

/** Display formats shared by the screens. */
object Format {
    /** A whole-dollar amount in Guyana dollars, e.g. 1500 -> "G$1,500". */
    fun money(amount: Long): String = String.format(Locale.US, "G$%,d", amount)
}
