package shop.vybz.market.ui.browse

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Every member is a composable lambda that captures nothing, kept as one shared instance so
 * callers hand Compose the same object on each recomposition.
 */
internal object `ComposableSingletons$BrowseScreensKt` {

  internal val `lambda$192753420`: @Composable () -> Unit = {
      Text("Search products…")
    }

  /**
   * A null contentDescription makes screen readers skip this icon, so the text next to it has to
   * say what it is.
   */
  internal val `lambda$1245790187`: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Filled.Search,
          contentDescription = null
        )
    }

  /**
   * The LazyItemScope receiver makes this a list item that adds a 24 dp gap.
   */
  internal val `lambda$920643146`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
      }

  /**
   * onTertiary text only reads correctly on a tertiary-coloured background. The 6 by 2 dp padding
   * gives the badge its inset.
   */
  internal val `lambda$_293847796`: @Composable () -> Unit = {
      Text(
          modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
          style = MaterialTheme.typography.labelSmall,
          text = "Menu",
          color = MaterialTheme.colorScheme.onTertiary
        )
    }

  internal val `lambda$_1299187066`: @Composable () -> Unit = {
      Text("Search products, brands…")
    }

  internal val `lambda$1958769829`: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Filled.Search,
          contentDescription = null
        )
    }

  /**
   * This close icon is read out as "Clear search", unlike the silent search icons.
   */
  internal val `lambda$596940`: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Filled.Close,
          contentDescription = "Clear search"
        )
    }

  /**
   * This and the next member show the same text but are separate instances, each with a RowScope
   * receiver.
   */
  internal val `lambda$_1592737343`: @Composable RowScope.() -> Unit = {
      Text("Clear filters")
    }

  internal val `lambda$1207681407`: @Composable RowScope.() -> Unit = {
      Text("Clear filters")
    }

  internal val `lambda$1155228505`: @Composable () -> Unit = {
      Text("Imported")
    }

  internal val `lambda$_696227460`: @Composable () -> Unit = {
      Text("Clear")
    }

  /**
   * The 16 dp size and null description keep this close icon small and silent to screen readers.
   */
  internal val `lambda$_1564152001`: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Filled.Close,
          contentDescription = null,
          modifier = Modifier.size(16.dp)
        )
    }

  internal val `lambda$_290094466`: @Composable () -> Unit = {
      Text("All")
    }

  internal val `lambda$_1208793396`: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Back"
        )
    }
}
