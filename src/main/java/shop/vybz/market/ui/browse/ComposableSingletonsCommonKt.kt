package shop.vybz.market.ui.browse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Each member is a composable lambda that captures nothing, so one instance serves every call
 * site.
 */
internal object `ComposableSingletons$CommonKt` {

  internal val `lambda$1644004117`: @Composable RowScope.() -> Unit = {
      Text("See all")
    }

  internal val `lambda$1480463800`: @Composable RowScope.() -> Unit = {
      Text("Try again")
    }

  internal val `lambda$798877558`: @Composable () -> Unit = {
      Text("Turn on location")
    }

  internal val `lambda$_24803913`: @Composable () -> Unit = {
      Text("Live location sharing needs your device's location turned on. Vybz shares it only while a delivery you opted into is on the way.")
    }

  internal val `lambda$_1482750161`: @Composable RowScope.() -> Unit = {
      Text("Open location settings")
    }

  internal val `lambda$1164854193`: @Composable RowScope.() -> Unit = {
      Text("Not now")
    }

  internal val `lambda$1853293720`: @Composable () -> Unit = {
      Text("Location permission needed")
    }

  /**
   * This covers a refused permission, not location being turned off, so it points to app settings
   * instead.
   */
  internal val `lambda$_1215427785`: @Composable () -> Unit = {
      Text("Vybz can't share your location — the permission was turned down for this app. Enable it in Vybz's system settings to share live location with your rider.")
    }

  internal val `lambda$2038330047`: @Composable RowScope.() -> Unit = {
      Text("Open app settings")
    }

  internal val `lambda$195854333`: @Composable RowScope.() -> Unit = {
      Text("Not now")
    }

  /**
   * No colour is set here, so the text takes the content colour it inherits.
   */
  internal val `lambda$2082497473`: @Composable () -> Unit = {
      Text(
          modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
          style = MaterialTheme.typography.labelSmall,
          text = "Display only"
        )
    }

  /**
   * The white tint assumes a dark surface behind the icon. Padding of 12 dp on each side around a
   * 36 dp icon takes up 60 dp in all.
   */
  internal val `lambda$_1145122336`: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Filled.PlayArrow,
          contentDescription = "Play video",
          modifier = Modifier.padding(12.dp).size(36.dp),
          tint = Color.White
        )
    }
}
