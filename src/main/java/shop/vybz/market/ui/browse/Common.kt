package shop.vybz.market.ui.browse

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import shop.vybz.market.core.network.ApiProduct
import shop.vybz.market.core.pricing.Pricing
import shop.vybz.market.util.Format

/** Centered spinner with a line of text. */
@Composable
fun LoadingBox(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Text(text, Modifier.padding(top = 12.dp))
        }
    }
}

/** Centered error message with a "Try again" button. */
@Composable
fun ErrorBox(message: String, onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = onRetry) { Text("Try again") }
        }
    }
}

/** Centered hint shown when a list has nothing to show. */
@Composable
fun EmptyBox(text: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Asks to turn on device location for live location sharing. */
@Composable
fun LocationOffDialog(onDismiss: () -> Unit, onOpenSettings: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Turn on location") },
        text = { Text("Live location sharing needs your device's location turned on. Vybz shares it only while a delivery you opted into is on the way.") },
        confirmButton = { TextButton(onClick = onOpenSettings) { Text("Open location settings") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Not now") } },
    )
}

/** Points to app settings after the location permission was refused for good. */
@Composable
fun LocationPermissionDialog(onDismiss: () -> Unit, onOpenSettings: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Location permission needed") },
        text = { Text("Vybz can't share your location — the permission was turned down for this app. Enable it in Vybz's system settings to share live location with your rider.") },
        confirmButton = { TextButton(onClick = onOpenSettings) { Text("Open app settings") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Not now") } },
    )
}

/** A section title, with "See all" when [onSeeAll] is given. */
@Composable
internal fun SectionHeader(title: String, onSeeAll: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        if (onSeeAll != null) TextButton(onClick = onSeeAll) { Text("See all") }
    }
}

/** A small label on a coloured background ("Menu", "Display only", "Digital menu"). */
@Composable
internal fun Tag(text: String, color: Color) {
    Surface(color = color, shape = RoundedCornerShape(4.dp)) {
        Text(modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall, text = text)
    }
}

/** Product tile: name, store and effective price; window-shopper items carry "Display only". */
@Composable
fun ProductCard(product: ApiProduct, onClick: () -> Unit, modifier: Modifier = Modifier.width(180.dp)) {
    Card(onClick = onClick, modifier = modifier) {
        Column(Modifier.padding(12.dp)) {
            if (product.vendor_window_shopper) Tag("Display only", MaterialTheme.colorScheme.secondaryContainer)
            Text(product.name, fontWeight = FontWeight.SemiBold)
            product.vendor_business_name?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Text(Format.money(Pricing.effectivePrice(product)), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** The product's photo, gallery media and alternate photos in a row; a photo tied to an alternate price selects it. */
@Composable
internal fun MediaGallery(product: ApiProduct, onSelectAlternate: (Int) -> Unit) {
    val uriHandler = LocalUriHandler.current
    val alternates = Pricing.alternateImageIndexByUrl(product)
    val slots = (listOfNotNull(product.image_url).map { Slot(it, false) } +
        product.media.sortedBy { it.position }.map { Slot(it.url, it.media_type == "video") } +
        alternates.keys.map { Slot(it, false) })
        .distinctBy { it.url }
        .map { it.copy(alternateIdx = alternates[it.url]) }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
        items(slots) { slot ->
            val box = Modifier.size(200.dp)
            if (slot.isVideo) {
                Box(box.background(Color.Black).clickable { uriHandler.openUri(slot.url) }, contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = Icons.Filled.PlayArrow,
                        contentDescription = "Play video",
                        modifier = Modifier.padding(12.dp).size(36.dp),
                        tint = Color.White
                    )
                }
            } else {
                AsyncImage(
                    model = slot.url,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = box.clickable { slot.alternateIdx?.let(onSelectAlternate) },
                )
            }
        }
    }
}

/** Opens a WhatsApp chat with [number] (any format; only its digits are used). */
internal fun openWhatsApp(context: Context, number: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + number.filter { it.isDigit() })))
}
