package holder

import android.net.Network
import net.NetworkRef

/** The tracked default network, as initialize first records it. */
class ValueHolder(val kind: Int, network: Network?) : NetworkRef(network)
