/*
 * Holds a destination Route together with its text label and two icons.
 */
package shop.vybz.market.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * As a data class, two tabs are equal only when all four fields match.
 */
data class Tab(val route: Route, val label: String, val icon: ImageVector, val selectedIcon: ImageVector)
