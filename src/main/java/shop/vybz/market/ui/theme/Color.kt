/*
 * Holds the fixed colors that the theme's light and dark schemes are built from: charcoal, gold
 * and leaf-green accents, plus background, surface, outline and container tones for each mode.
 * Each literal is 0xAARRGGBB with alpha FF, so every color is fully opaque.
 */
package shop.vybz.market.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Vybz brand palette.
 */

// ── Charcoal ────────────────────────────────────────────────────────
val VybzCharcoal = Color(0xFF1A1A1A)
val VybzCharcoalLight = Color(0xFF424242)

// ── Gold accent ─────────────────────────────────────────────────────
val VybzGold = Color(0xFFD4AF37)
val VybzGoldLight = Color(0xFFFFDF00)
val VybzGoldDark = Color(0xFF9A7D0A)

// ── Leaf-green accent ───────────────────────────────────────────────
val VybzLeaf = Color(0xFF2E9E5B)
val VybzLeafLight = Color(0xFF63B984)
val VybzLeafDark = Color(0xFF1F7A44)

// ── Light surfaces ──────────────────────────────────────────────────
val VybzBackgroundLight = Color(0xFFFDFDFD)
val VybzSurfaceLight = Color(0xFFFFFFFF)
val VybzSurfaceVariantLight = Color(0xFFF0EDE4)
val VybzOnSurfaceVariantLight = Color(0xFF666666)
val VybzOutlineLight = Color(0xFFC9C4B8)
val VybzGoldContainerLight = Color(0xFFF5E9C8)
val VybzOnGoldContainerLight = Color(0xFF6B5510)
val VybzLeafContainerLight = Color(0xFFD7F0E0)
val VybzOnLeafContainerLight = Color(0xFF0E4D2A)

// ── Dark surfaces ───────────────────────────────────────────────────
val VybzBackgroundDark = Color(0xFF141414)
val VybzSurfaceDark = Color(0xFF1E1E1E)
val VybzSurfaceVariantDark = Color(0xFF2A2A2A)
val VybzOnSurfaceDark = Color(0xFFECEAE4)
val VybzOnSurfaceVariantDark = Color(0xFFB5B1A8)
val VybzOutlineDark = Color(0xFF4A4740)
/**
 * In each container pair the "On" color is drawn over the container. The dark set's "On" colors
 * reuse the light containers' values; for example, VybzOnGoldContainerDark equals
 * VybzGoldContainerLight at 0xFFF5E9C8.
 */
val VybzGoldContainerDark = Color(0xFF5C4A15)
val VybzOnGoldContainerDark = Color(0xFFF5E9C8)
val VybzLeafContainerDark = Color(0xFF1F5C3A)
val VybzOnLeafContainerDark = Color(0xFFD7F0E0)
