package shop.vybz.market.ui.browse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each member is a composable lambda that captures nothing, held once and reused on every call.
 */
internal object `ComposableSingletons$DetailScreensKt` {

  /**
   * This draws nothing. It fills a required slot with empty content.
   */
  internal val `lambda$1149447455`: @Composable () -> Unit = {
    }

  internal val `lambda$337892094`: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Back"
        )
    }

  /**
   * The LazyItemScope receiver makes this a list item adding a 16 dp gap.
   */
  internal val `lambda$1075485759`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
      }

  /**
   * The RowScope receiver lets this be passed as a button's content.
   */
  internal val `lambda$_667167616`: @Composable RowScope.() -> Unit = {
      Text("WhatsApp")
    }
}
