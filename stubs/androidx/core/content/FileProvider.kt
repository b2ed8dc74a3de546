// Stand-in for androidx.core.content.FileProvider (androidx is served by no registry reached
// here): only getUriForFile, which WebAppInterface calls.
package androidx.core.content

import android.content.Context
import android.net.Uri
import java.io.File

object FileProvider {
    /** A content URI of the given authority whose path names the file's absolute path. */
    @JvmStatic
    fun getUriForFile(context: Context, authority: String, file: File): Uri =
        Uri.Builder().scheme("content").authority(authority).path(file.absolutePath).build()
}
