/*
 * Publishes the runtime's package document into current. All six lateinit properties must be set
 * before refresh is called, or it throws.
 */
package packages

import android.content.Context
import app.live.runtime.SdkRuntime
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import local.LocalPackageSource
import org.json.JSONObject
import remote.RemotePackageSource

/** The live package (the backend's JSON document: its version and file list) of the runtime. */
class PackageStore {
    lateinit var contextProvider: () -> Context
    lateinit var localSource: LocalPackageSource
    lateinit var remoteSource: RemotePackageSource
    lateinit var lock: Any
    lateinit var current: AtomicReference<JSONObject?>
    lateinit var loading: AtomicBoolean

    /** Loads the local package, else the remote one; one refresh at a time, an older generation's result dropped. */
    fun refresh(generation: Long) {
        // A second caller during a refresh returns at once, without waiting for the result or
        // getting it.
        if (!loading.compareAndSet(false, true)) return
        try {
            // Once a local file exists, the remote is not fetched. A fetched document is saved
            // before the generation check, so even a document that is dropped gets cached.
            val document = localSource.load() ?: remoteSource.fetch()?.also { localSource.save(it) }
            synchronized(lock) {
                // For example, a refresh started for generation 3 that finishes after the counter
                // reached 4 leaves current as it was.
                if (document != null && generation == SdkRuntime.generationCounter.get()) current.set(document)
            }
        } finally {
            // Runs even when load, fetch or save throws, so a failed refresh does not block later
            // ones.
            loading.set(false)
        }
    }
}
