/*
 * Maps the Vybz palette onto Material 3 color roles in one dark and one light scheme. VybzTheme
 * chooses between them by its darkTheme flag, then wraps content in MaterialTheme with the shared
 * Typography. Roles that neither scheme sets, such as the error colors, keep the Material defaults
 * from darkColorScheme and lightColorScheme.
 */
package shop.vybz.market.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Gold is the primary here, and onPrimary is charcoal so that text on gold stays dark. The
 * tertiary uses the lighter leaf shade rather than VybzLeaf.
 */
private val DarkColorScheme = darkColorScheme(
    primary = VybzGold,
    onPrimary = VybzCharcoal,
    primaryContainer = VybzGoldContainerDark,
    onPrimaryContainer = VybzOnGoldContainerDark,
    // secondary mirrors primary in the dark scheme
    secondary = VybzGold,
    onSecondary = VybzCharcoal,
    secondaryContainer = VybzGoldContainerDark,
    onSecondaryContainer = VybzOnGoldContainerDark,
    tertiary = VybzLeafLight,
    onTertiary = Color(0xFF0E2A1A),
    tertiaryContainer = VybzLeafContainerDark,
    onTertiaryContainer = VybzOnLeafContainerDark,
    background = VybzBackgroundDark,
    onBackground = VybzOnSurfaceDark,
    surface = VybzSurfaceDark,
    onSurface = VybzOnSurfaceDark,
    surfaceVariant = VybzSurfaceVariantDark,
    onSurfaceVariant = VybzOnSurfaceVariantDark,
    outline = VybzOutlineDark,
)

/**
 * Gold moves to secondary in light mode. The gold and leaf containers use the pale light-mode
 * tones, paired with dark "On" colors for contrast.
 */
private val LightColorScheme = lightColorScheme(
    primary = VybzCharcoal,              // charcoal is the primary in light mode
    onPrimary = Color.White,
    primaryContainer = VybzCharcoalLight,
    onPrimaryContainer = Color.White,
    secondary = VybzGold,
    onSecondary = VybzCharcoal,
    secondaryContainer = VybzGoldContainerLight,
    onSecondaryContainer = VybzOnGoldContainerLight,
    tertiary = VybzLeaf,
    onTertiary = Color.White,
    tertiaryContainer = VybzLeafContainerLight,
    onTertiaryContainer = VybzOnLeafContainerLight,
    background = VybzBackgroundLight,
    onBackground = VybzCharcoal,
    surface = VybzSurfaceLight,
    onSurface = VybzCharcoal,
    surfaceVariant = VybzSurfaceVariantLight,
    onSurfaceVariant = VybzOnSurfaceVariantLight,
    outline = VybzOutlineLight,
)

@Composable
fun VybzTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Follows the system dark-mode setting unless darkTheme is passed.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // Composables inside content read the chosen scheme and type styles through
    // MaterialTheme.colorScheme and MaterialTheme.typography.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content,
    )
}
