package ru.quarivel.floordemo.admin

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Writes the CSV into the cache's exports folder (R.xml.file_paths) and offers it to other apps.
 */
fun shareAuditCsv(context: Context, bytes: ByteArray) {
    val file = File(context.cacheDir, "exports").apply { mkdirs() }.resolve("audit.csv")
    file.writeBytes(bytes)
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/csv")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, "История действий"))
}
