package shop.vybz.market.util

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Hand-offs to other apps. */
object Intents {
    /** The FileProvider the manifest declares over the cache directory. */
    private const val FILE_AUTHORITY = "shop.vybz.market.fileprovider"

    /** Offers a cached PDF (a receipt) to the share sheet, readable through the FileProvider. */
    fun sharePdf(context: Context, file: File) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, FILE_AUTHORITY, file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, file.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
