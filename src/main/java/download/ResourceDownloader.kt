package download

import android.content.Context

/** The resource downloader of a runtime generation; holds its context. */
class ResourceDownloader(val context: Context)
