/*
 * Builds the option block shown on a dish tile: DishOptions.groupsOf turns the options payload
 * into labelled groups in a fixed order, and DishOptionsSection draws each group as a label above
 * a list of option cards. Tapping an option's photo stores an OptionPhoto in remembered state,
 * which opens a dialog with the larger image until it is dismissed.
 */
package shop.vybz.market.ui.browse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import shop.vybz.market.core.network.ApiMenuOptions
import shop.vybz.market.ui.theme.VybzGold

/**
 * Turns the dish-options payload ([ApiMenuOptions]) into ordered, labelled groups. Only the buckets listed in [GROUPS]
 * are read; empty buckets are dropped and null options give no groups. */
object DishOptions {
    /** Ordered (bucket, label) pairs. */
    private val GROUPS = listOf("serve_with" to "Serve with", "sides" to "Sides")

    /**
     * Null options give an empty list. Otherwise the GROUPS entries are checked in list order, so
     * when both buckets have items "Serve with" comes before "Sides". For example, an empty
     * serve_with and two sides give one group, keyed "sides".
     */
    fun groupsOf(options: ApiMenuOptions?): List<DishOptionGroup> = if (options == null) emptyList() else GROUPS.mapNotNull { (key, label) ->
        val items = if (key == "serve_with") options.serve_with else options.sides
        // An empty bucket maps to null, and mapNotNull drops it, so no returned group has zero
        // items.
        if (items.isEmpty()) null else DishOptionGroup(key, label, items)
    }
}

/**
 * The labelled option block for one dish tile: each group under its own label,
 * each option as a card with its photo, name and description. Renders nothing
 * when there are no option groups.
 */
@Composable
fun DishOptionsSection(options: ApiMenuOptions?, modifier: Modifier = Modifier) {
    // The groups are worked out again on each recomposition from the current options.
    val groups = DishOptions.groupsOf(options)
    // With no groups, the section emits no layout at all, including no dialog.
    if (groups.isEmpty()) return
    // Photo currently shown full-size in the dialog, or null when none is open.
    var lightbox by remember { mutableStateOf<OptionPhoto?>(null) }
    // The horizontal padding is added to the caller's modifier rather than replacing it.
    Column(modifier = modifier.padding(horizontal = 16.dp)) {
        // The index is used only to decide whether a gap follows this group.
        groups.forEachIndexed { idx, group ->
            Text(
                group.label,
                style = MaterialTheme.typography.titleSmall,
                color = VybzGold,
                fontWeight = FontWeight.SemiBold,
            )
            // This is a small fixed gap between a group's label and its first card.
            Spacer(Modifier.height(4.dp))
            // There is one card for each option, in the order the payload lists them.
            group.items.forEach { opt ->
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                ) {
                    // The photo and the text sit side by side and are centred vertically.
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
                        // An option without an image_url shows text only, with no thumbnail and no
                        // spacer.
                        opt.image_url?.let { url ->
                            val alt = opt.name ?: "${group.label} option"
                            // The same alt text labels both the thumbnail and the enlarged photo.
                            // With no name it falls back to the group label, for example "Sides
                            // option".
                            AsyncImage(
                                model = url,
                                contentDescription = alt,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .size(64.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    // Tap opens the full-size photo in a dialog.
                                    .clickable { lightbox = OptionPhoto(url, alt) },
                            )
                            // This spacer is inside the let block, so the gap appears only next to
                            // an image.
                            Spacer(Modifier.width(10.dp))
                        }
                        // The text column takes whatever width is left after the thumbnail.
                        Column {
                            // The name and the description are each optional, and either one can
                            // be missing on its own.
                            opt.name?.let {
                                Text(it, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                            }
                            // The description is drawn smaller and in a muted colour beneath the
                            // name.
                            opt.description?.let {
                                Text(
                                    it,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
            // A 12dp gap goes only between groups and never after the last one, so two groups get
            // exactly one gap.
            if (idx < groups.lastIndex) Spacer(Modifier.height(12.dp))
        }
    }
    // The dialog is composed only while lightbox holds a photo. A dismiss request or a tap on the
    // image sets lightbox to null, which closes it.
    lightbox?.let { photo ->
        Dialog(onDismissRequest = { lightbox = null }) {
            // FillWidth scales the photo to the dialog's width and keeps its aspect ratio.
            AsyncImage(
                model = photo.url,
                contentDescription = photo.alt,
                contentScale = ContentScale.FillWidth,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { lightbox = null },
            )
        }
    }
}
