package shop.vybz.market.ui.browse

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each member is a composable lambda that captures nothing, held once so every caller receives the
 * same instance.
 */
internal object `ComposableSingletons$StoreScreensKt` {

  internal val `lambda$1922205662`: @Composable () -> Unit = {
      Text("Search stores by name…")
    }

  internal val `lambda$_209459425`: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Filled.Search,
          contentDescription = null
        )
    }

  /**
   * This search icon is read out as "Search stores". The other search icons here have null
   * descriptions and are skipped.
   */
  internal val `lambda$_447029571`: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Filled.Search,
          contentDescription = "Search stores"
        )
    }

  internal val `lambda$1008883968`: @Composable () -> Unit = {
      Text("Featured")
    }

  internal val `lambda$995761577`: @Composable () -> Unit = {
      Text("By avenue")
    }

  /**
   * This and the 24 dp spacer further down are separate list-item instances with the same height.
   */
  internal val `lambda$_767217406`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
      }

  /**
   * onTertiaryContainer expects a tertiaryContainer background, unlike the browse "Menu" badge,
   * which uses onTertiary.
   */
  internal val `lambda$_517811091`: @Composable () -> Unit = {
      Text(
          modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
          style = MaterialTheme.typography.labelSmall,
          text = "Digital menu",
          color = MaterialTheme.colorScheme.onTertiaryContainer
        )
    }

  internal val `lambda$1061772765`: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Back"
        )
    }

  internal val `lambda$288759937`: @Composable () -> Unit = {
      Text("Search in this store…")
    }

  internal val `lambda$1020935392`: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Filled.Search,
          contentDescription = null
        )
    }

  internal val `lambda$_1799199387`: @Composable () -> Unit = {
      Text("All")
    }

  internal val `lambda$282724636`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
      }

  internal val `lambda$_1909763038`: @Composable RowScope.() -> Unit = {
      Text("WhatsApp")
    }
}
