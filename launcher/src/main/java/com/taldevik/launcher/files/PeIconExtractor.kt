/*
 * Pulls the application icon out of a Windows PE executable, reading it through one
 * RandomAccessFile. Pe.open checks the MZ and PE signatures and reads the section table and the
 * resource directory's RVA. resources walks the resource tree (type, then id, then first language)
 * down to leaves, and data maps a leaf's RVA to a file offset and reads the bytes. iconBytes takes
 * the first icon group and ranks its entries, then returns the best image as raw PNG or wraps it
 * in a one-image .ico for extract to decode. Every Pe reader seeks before it reads, so the file
 * position carries nothing between calls.
 */
package com.taldevik.launcher.files

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile

/**
 * Reads the application icon out of a Windows executable: the first icon group in its resources,
 * largest image of that group.
 */
object PeIconExtractor {
    /**
     * Standard PE resource type numbers: RT_ICON holds single images and RT_GROUP_ICON holds the
     * directories that list them.
     */
    private const val RT_ICON = 3
    private const val RT_GROUP_ICON = 14

    /** Resources larger than this are not read. */
    private const val MAX_RESOURCE = 4 shl 20

    /** The icon of [exe], or null when it has none or is no PE file. */
    fun extract(exe: File): Bitmap? {
        val bytes = iconBytes(exe) ?: return null
        // BitmapFactory gives null when the bytes cannot be decoded, so an unreadable image also
        // comes back as null.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /** The chosen icon image as a PNG or as a one-image .ico file, or null. */
    internal fun iconBytes(exe: File): ByteArray? = RandomAccessFile(exe, "r").use { file ->
        val pe = Pe.open(file) ?: return null
        // Only the first group in directory order is used, even when later groups hold larger
        // images.
        val group = pe.resources(RT_GROUP_ICON).firstOrNull()?.let { pe.data(it) } ?: return null
        // The group header is 6 bytes (reserved, type, count). A type other than 1 is not an icon
        // group.
        if (group.size < 6 || u16(group, 2) != 1) return null
        val count = u16(group, 4)
        // GRPICONDIRENTRY: width, height, colors, reserved, planes, bit count, size, id (14 bytes).
        val entries = (0 until count).mapNotNull { i ->
            val at = 6 + i * 14
            // Entries that run past the end of the group data are dropped, so a count larger than
            // the data gives fewer entries.
            if (at + 14 > group.size) return@mapNotNull null
            // A stored width of 0 means 256 pixels.
            val width = (group[at].toInt() and 0xff).let { if (it == 0) 256 else it }
            val bits = u16(group, at + 6)
            // Score is width * 1000 + bit count. For example, 256 px at 32 bits scores 256032 and
            // beats 48 px at 32 bits at 48032. Bit depth stays below 1000, so it only breaks ties
            // between equal widths.
            Triple(width * 1000 + bits, at, u16(group, at + 12))
        }
        val icons = pe.resources(RT_ICON)
        // Entries are tried from the highest score. One whose image is missing or unreadable falls
        // through to the next, and the first image found is returned.
        for ((_, at, id) in entries.sortedByDescending { it.first }) {
            val image = icons.firstOrNull { it.id == id }?.let { pe.data(it) } ?: continue
            // Bytes 1 to 3 of a PNG signature spell "PNG". Such images are already a complete file
            // and go out unchanged.
            if (image.size >= 8 && image[1] == 'P'.code.toByte() && image[2] == 'N'.code.toByte() && image[3] == 'G'.code.toByte()) {
                return image
            }
            // Any other image is a bare bitmap without a file header, so it gets an .ico header
            // around it.
            return ico(group, at, image)
        }
        null
    }

    /** A .ico file holding [image] under the directory entry at [at] of [group]. */
    private fun ico(group: ByteArray, at: Int, image: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        fun le16(v: Int) { out.write(v and 0xff); out.write(v ushr 8 and 0xff) }
        fun le32(v: Int) { le16(v and 0xffff); le16(v ushr 16) }
        // ICONDIR: reserved 0, type 1 (icon), one image.
        le16(0); le16(1); le16(1)
        // The first 8 bytes of the group entry (width, height, colors, reserved, planes, bit
        // count) match the layout of an .ico directory entry.
        out.write(group, at, 8)
        // The size written is the image's actual length, not the size the group entry claims.
        le32(image.size)
        // The image starts right after the 6-byte header and the one 16-byte entry, at offset 22.
        le32(6 + 16)
        out.write(image)
        return out.toByteArray()
    }

    /**
     * Unsigned little-endian 16-bit value. The caller must keep at + 1 inside the array.
     */
    private fun u16(b: ByteArray, at: Int) = (b[at].toInt() and 0xff) or ((b[at + 1].toInt() and 0xff) shl 8)

    /** A resource leaf: its [id] under its type and where its data lies (as an RVA). */
    private class Leaf(val id: Int, val rva: Long, val size: Int)

    /**
     * size is the larger of virtual and raw size, and offset is where the section's raw data
     * starts in the file.
     */
    private class Section(val rva: Long, val size: Long, val offset: Long)

    /**
     * Readers over the open file, plus the section map needed to turn RVAs into file offsets. rsrc
     * is the resource directory's RVA.
     */
    private class Pe(val file: RandomAccessFile, val sections: List<Section>, val rsrc: Long) {

        fun u16(at: Long): Int { file.seek(at); return file.read() or (file.read() shl 8) }
        fun u32(at: Long): Long = u16(at).toLong() or (u16(at + 2).toLong() shl 16)

        // The section containing the RVA shifts it to a file offset. For example, a section at RVA
        // 0x3000 with data at 0x1C00 puts RVA 0x3010 at 0x1C10. null when no section covers it.
        fun offsetOf(rva: Long): Long? =
            sections.firstOrNull { rva >= it.rva && rva < it.rva + it.size }?.let { rva - it.rva + it.offset }

        /** The (id, offset) entries of the resource directory at [dir]; subdirectories have the top bit set. */
        fun entries(dir: Long): List<Pair<Int, Long>> {
            // IMAGE_RESOURCE_DIRECTORY keeps its named-entry count at 12 and its id-entry count at
            // 14. Its 8-byte entries follow at 16, named ones first.
            val named = u16(dir + 12)
            val ids = u16(dir + 14)
            return (0 until named + ids).map { i ->
                val at = dir + 16 + i * 8L
                val name = u32(at)
                // Named entries get -1: icons are looked up by number.
                (if (name and 0x80000000L != 0L) -1 else name.toInt()) to u32(at + 4)
            }
        }

        /** Every leaf of resource [type], by resource id. */
        fun resources(type: Int): List<Leaf> {
            // Subdirectory offsets in the entries are relative to this start of the resource
            // directory, not RVAs.
            val root = offsetOf(rsrc) ?: return emptyList()
            val typeDir = entries(root).firstOrNull { it.first == type }?.second ?: return emptyList()
            // A type entry must point to a subdirectory (top bit set), otherwise the type has no
            // resources.
            if (typeDir and 0x80000000L == 0L) return emptyList()
            return entries(root + (typeDir and 0x7fffffffL)).flatMap { (id, nameDir) ->
                if (nameDir and 0x80000000L == 0L) return@flatMap emptyList<Leaf>()
                // The language level: the first language of each resource.
                entries(root + (nameDir and 0x7fffffffL)).firstOrNull()?.let { (_, data) ->
                    if (data and 0x80000000L != 0L) return@let null
                    // The data entry holds the data's RVA at 0 and its size at 4. That RVA is
                    // absolute, unlike the directory offsets.
                    val entry = root + data
                    Leaf(id, u32(entry), u32(entry + 4).toInt())
                }?.let { listOf(it) } ?: emptyList()
            }
        }

        fun data(leaf: Leaf): ByteArray? {
            // Empty resources and those over MAX_RESOURCE are refused before any allocation.
            if (leaf.size <= 0 || leaf.size > MAX_RESOURCE) return null
            val at = offsetOf(leaf.rva) ?: return null
            // Data that would run past the end of the file is refused.
            if (at + leaf.size > file.length()) return null
            return ByteArray(leaf.size).also { file.seek(at); file.readFully(it) }
        }

        companion object {
            fun open(file: RandomAccessFile): Pe? {
                // 64 bytes is the DOS header, which holds the PE header offset at 0x3C.
                if (file.length() < 64) return null
                // A probe with no sections, made only to use the readers before the section table
                // is known.
                val probe = Pe(file, emptyList(), 0)
                if (probe.u16(0) != 0x5A4D) return null // "MZ"
                val header = probe.u32(0x3C)
                // The signature (4 bytes) plus the COFF header (20 bytes) put the optional header
                // at header + 24.
                if (header + 24 > file.length() || probe.u32(header) != 0x4550L) return null // "PE\0\0"
                // NumberOfSections is at +6 and SizeOfOptionalHeader at +20 of the PE header.
                val sectionCount = probe.u16(header + 6)
                val optionalSize = probe.u16(header + 20)
                val optional = header + 24
                // The optional header's magic number picks the layout: data directories start at
                // 96 for PE32 and at 112 for PE32+.
                val dataDirs = when (probe.u16(optional)) {
                    0x10b -> optional + 96 // PE32
                    0x20b -> optional + 112 // PE32+
                    else -> return null
                }
                // NumberOfRvaAndSizes must exceed 2, so that directory index 2, the resource
                // table, exists.
                if (probe.u32(optional + (if (probe.u16(optional) == 0x10b) 92 else 108)) <= 2) return null
                // Data directory entries are 8 bytes (RVA, size). Entry 2 is the resource table.
                val rsrc = probe.u32(dataDirs + 2 * 8)
                if (rsrc == 0L) return null
                // Section headers follow the optional header, 40 bytes each. VirtualSize is at +8,
                // VirtualAddress at +12, SizeOfRawData at +16 and PointerToRawData at +20.
                val table = optional + optionalSize
                val sections = (0 until sectionCount).map { i ->
                    val at = table + i * 40L
                    val virtualSize = probe.u32(at + 8)
                    val rawSize = probe.u32(at + 16)
                    Section(probe.u32(at + 12), maxOf(virtualSize, rawSize), probe.u32(at + 20))
                }
                return Pe(file, sections, rsrc)
            }
        }
    }
}
