package image

import android.content.Context

/** The image loader of a runtime generation; holds its context and context provider. */
class ImageLoader(val context: Context, val contextProvider: () -> Context)
