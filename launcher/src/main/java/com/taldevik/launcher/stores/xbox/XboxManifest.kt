/*
 * Reads MicrosoftGame.config with a streaming XML pull parser, tracking the open elements as a
 * path, and gathers identity, dependency, allowed products and executables into an XboxManifest.
 * executable reads the file again and returns the first program. Missing attributes read as empty
 * strings rather than failing.
 */
package com.taldevik.launcher.stores.xbox

import android.util.Xml
import java.io.File
import java.io.FileNotFoundException
import org.xmlpull.v1.XmlPullParser

/**
 * The package manifest of an installed Xbox PC game or add-on: MicrosoftGame.config in its
 * folder. [name], [publisher] and [version] come from its Identity, [storeId] names the product,
 * [related] are the add-ons the game allows (AllowedProducts), [dependency] the game an add-on
 * belongs to (MainPackageDependency) and [executables] the programs it lists.
 */
class XboxManifest(
    val name: String,
    val publisher: String,
    val version: String,
    val storeId: String,
    val related: Set<String>,
    val dependency: String,
    val executables: List<String>,
) {
    companion object {
        const val FILE = "MicrosoftGame.config"

        fun read(folder: File): XboxManifest {
            val file = File(folder, FILE)
            // Fails with FileNotFoundException before any parsing when the file is absent.
            if (!file.isFile) throw FileNotFoundException("The Xbox package has no $FILE.")
            var name = ""; var publisher = ""; var version = ""; var storeId = ""; var dependency = ""
            val related = LinkedHashSet<String>()
            val executables = mutableListOf<String>()
            file.inputStream().use { input ->
                val parser = Xml.newPullParser()
                // A null encoding leaves the parser to detect it from the document.
                parser.setInput(input, null)
                var path = emptyList<String>()
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    when (parser.eventType) {
                        XmlPullParser.START_TAG -> {
                            // path lists element names from the root to the current one, which
                            // lets a Product count only when an AllowedProducts encloses it.
                            path = path + parser.name
                            // A missing attribute becomes an empty string, and empty Product and
                            // Executable names are skipped. A repeated Identity overwrites the
                            // earlier one.
                            fun attr(key: String) = parser.getAttributeValue(null, key).orEmpty()
                            when (parser.name) {
                                "Identity" -> { name = attr("Name"); publisher = attr("Publisher"); version = attr("Version") }
                                "MainPackageDependency" -> dependency = attr("Name")
                                "Product" -> if ("AllowedProducts" in path) attr("StoreId").takeIf { it.isNotEmpty() }?.let(related::add)
                                "Executable" -> attr("Name").takeIf { it.isNotEmpty() }?.let(executables::add)
                            }
                        }
                        // Takes the text of any element named StoreId, wherever it sits; a later
                        // StoreId overwrites an earlier one.
                        XmlPullParser.TEXT -> if (path.lastOrNull() == "StoreId") storeId = parser.text.trim()
                        XmlPullParser.END_TAG -> path = path.dropLast(1)
                    }
                }
            }
            return XboxManifest(name, publisher, version, storeId, related, dependency, executables)
        }

        /** The game's program, relative to [folder] with "/" between folders: the first one its manifest lists. */
        fun executable(folder: File): String =
            read(folder).executables.firstOrNull()?.replace('\\', '/') ?: error("The Xbox package names no program.")
    }
}
