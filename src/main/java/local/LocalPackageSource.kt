/*
 * Stores one package document as JSON text in the files dir; for example, formatVersion 2 uses
 * live_package_v2.json.
 */
package local

import android.content.Context
import java.io.File
import org.json.JSONObject

/** Keeps the last package document in a file of the app's files dir, per format version. */
class LocalPackageSource(val context: Context, val formatVersion: Int, val contextProvider: () -> Context) {
    private val file: File get() = File(contextProvider().filesDir, "live_package_v$formatVersion.json")

    /**
     * A missing file and invalid JSON both give null, while save lets write errors throw.
     */
    fun load(): JSONObject? = runCatching { JSONObject(file.readText()) }.getOrNull()

    fun save(document: JSONObject) = file.writeText(document.toString())
}
