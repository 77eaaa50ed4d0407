package cache

import android.content.Context
import com.zb.live.sdk.LiveConfig

/** The media cache of a runtime generation; holds what it is given. */
class MediaCache(val context: Context, val config: LiveConfig)
