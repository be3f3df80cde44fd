/*
 * Checks the order in which gateFor decides a profile's gate. A missing profile is inactive, and a
 * non-customer role wins over any status. Suspension wins over other inactive statuses, and an
 * active customer still needs accepted terms before entering.
 */
package shop.vybz.market.core.auth

import org.junit.Assert.assertEquals
import org.junit.Test
import shop.vybz.market.core.network.Profile

class CustomerGateTest {
    /**
     * An active customer with terms accepted, the profile that enters.
     */
    private val customer = Profile(role = "customer", status = "active", terms_accepted_at = "2024-01-01")

    @Test
    fun missingProfileIsInactive() {
        assertEquals(Gate.AccountInactive, gateFor(null))
    }

    @Test
    fun roleIsCheckedBeforeStatus() {
        assertEquals(Gate.NotACustomer, gateFor(customer.copy(role = "vendor", status = "suspended")))
    }

    @Test
    fun suspendedIsCheckedBeforeOtherNonActiveStatuses() {
        assertEquals(Gate.AccountSuspended, gateFor(customer.copy(status = "suspended", terms_accepted_at = null)))
        assertEquals(Gate.AccountInactive, gateFor(customer.copy(status = "inactive", terms_accepted_at = null)))
    }

    @Test
    fun activeCustomerNeedsConsentToEnter() {
        assertEquals(Gate.ConsentRequired, gateFor(customer.copy(terms_accepted_at = null)))
        assertEquals(Gate.Enter, gateFor(customer))
    }
}
