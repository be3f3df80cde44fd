package shop.vybz.market.core.auth

import shop.vybz.market.core.network.Profile

/**
 * Pure core of the customer post-sign-in gate — maps what the backend told us about THIS customer to
 * the single next step. No I/O.
 *
 * The checks, in order: a profile must exist (else treat the account as inactive); the role must be
 * `customer` (else [Gate.NotACustomer]); a `suspended` status gives [Gate.AccountSuspended]; any other
 * non-`active` status is treated as inactive; and the customer must have accepted the Terms
 * ([shop.vybz.market.core.network.Profile.terms_accepted_at] non-null) or they're held at
 * [Gate.ConsentRequired].
 *
 * @param profile the signed-in customer's row, or null if absent.
 */
fun gateFor(profile: Profile?): Gate = when {
    profile == null -> Gate.AccountInactive
    // Checked before status, so a suspended or inactive non-customer still gets NotACustomer.
    profile.role != "customer" -> Gate.NotACustomer
    // Must precede the non-active check below, or a suspended profile would be reported as
    // inactive.
    profile.status == "suspended" -> Gate.AccountSuspended
    profile.status != "active" -> Gate.AccountInactive
    profile.terms_accepted_at == null -> Gate.ConsentRequired
    else -> Gate.Enter
}
