/*
 * Builds a minimal PE32+ executable with a single .rsrc section and checks which icon
 * PeIconExtractor.iconBytes returns. exe first writes the resource tree: type directories, then
 * per-icon and group directories, language entries, data entries and image bytes. It then wraps
 * the tree in DOS, COFF, optional and section headers that point the resource directory at that
 * section.
 */
package com.taldevik.launcher.files

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeIconExtractorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * A PE32+ file whose only section is .rsrc with one icon group of [icons] (width to image
     * bytes; icon ids 1, 2, ...).
     */
    private fun exe(icons: List<Pair<Int, ByteArray>>): File {
        val rsrc = ByteBuffer.allocate(0x1000).order(ByteOrder.LITTLE_ENDIAN)
        // A resource directory is a 16-byte header with its id entry count at offset 14, followed
        // by 8-byte entries of id and offset.
        fun dir(at: Int, vararg entries: Pair<Int, Int>) {
            rsrc.putShort(at + 14, entries.size.toShort())
            entries.forEachIndexed { i, (id, to) -> rsrc.putInt(at + 16 + i * 8, id); rsrc.putInt(at + 20 + i * 8, to) }
        }
        // The top bit of an entry's offset marks a subdirectory rather than a data entry.
        val sub = 0x80000000.toInt()
        // Type 3 holds the icon images and type 14 the group that lists them.
        dir(0x000, 3 to (sub or 0x100), 14 to (sub or 0x200))
        dir(0x100, *icons.indices.map { (it + 1) to (sub or (0x140 + it * 0x20)) }.toTypedArray())
        var data = 0x400
        icons.forEachIndexed { i, (_, bytes) ->
            dir(0x140 + i * 0x20, 1033 to (0x300 + i * 16))
            // Data entries hold an RVA rather than a section offset, so the section's virtual
            // address 0x1000 is added.
            rsrc.putInt(0x300 + i * 16, 0x1000 + data); rsrc.putInt(0x304 + i * 16, bytes.size)
            // Image data is aligned to 16 bytes; the 11-byte PNG below moves data on by 16.
            rsrc.position(data); rsrc.put(bytes); data += (bytes.size + 15) / 16 * 16
        }
        dir(0x200, 101 to (sub or 0x220))
        dir(0x220, 1033 to 0x2F0)
        // A group is a 6-byte header plus 14 bytes per icon, so two icons make 34.
        rsrc.putInt(0x2F0, 0x1000 + data); rsrc.putInt(0x2F4, 6 + 14 * icons.size)
        rsrc.position(data)
        rsrc.putShort(0).putShort(1).putShort(icons.size.toShort())
        icons.forEachIndexed { i, (width, bytes) ->
            rsrc.put((width and 0xff).toByte()).put((width and 0xff).toByte()).put(0).put(0)
            rsrc.putShort(1).putShort(32).putInt(bytes.size).putShort((i + 1).toShort())
        }

        val pe = ByteBuffer.allocate(0x200 + 0x1000).order(ByteOrder.LITTLE_ENDIAN)
        pe.putShort(0, 0x5A4D).putInt(0x3C, 0x40)
        // The PE header sits at 0x40 and declares an x64 machine, one section and a 240-byte
        // optional header.
        pe.putInt(0x40, 0x4550).putShort(0x44, 0x8664.toShort()).putShort(0x46, 1).putShort(0x54, 240)
        val optional = 0x58
        // 0x20b marks PE32+, and 16 data directories follow at offset 112.
        pe.putShort(optional, 0x20b).putInt(optional + 108, 16)
        // The resource directory is the third entry, 16 bytes into the table.
        pe.putInt(optional + 112 + 16, 0x1000).putInt(optional + 112 + 20, 0x1000)
        val section = optional + 240
        pe.position(section); pe.put(".rsrc\u0000\u0000\u0000".toByteArray())
        // The section maps RVA 0x1000 to file offset 0x200, where the resource bytes are copied.
        pe.putInt(section + 8, 0x1000).putInt(section + 12, 0x1000).putInt(section + 16, 0x1000).putInt(section + 20, 0x200)
        pe.position(0x200); pe.put(rsrc.array())
        return File(context.cacheDir, "game.exe").apply { writeBytes(pe.array()) }
    }

    @Test
    fun theLargestIconOfTheGroupIsTaken() {
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 1, 2, 3)
        val dib = ByteArray(40).also { it[0] = 40 }
        // The PNG's width of 0 counts as 256 and beats the 32-pixel bitmap.
        assertArrayEquals(png, PeIconExtractor.iconBytes(exe(listOf(32 to dib, 0 to png))))

        // A bitmap icon comes wrapped as a one-image .ico file.
        val ico = PeIconExtractor.iconBytes(exe(listOf(32 to dib)))!!
        // Reserved 0, type 1 for icon, one image, then a width and height of 32.
        assertEquals(listOf<Byte>(0, 0, 1, 0, 1, 0, 32, 32), ico.take(8))
        // The 6-byte header plus one 16-byte directory entry put the bitmap at offset 22.
        assertArrayEquals(dib, ico.copyOfRange(22, ico.size))

        // 512 zero bytes have no PE headers, so no icon is found.
        assertNull(PeIconExtractor.iconBytes(File(context.cacheDir, "plain.exe").apply { writeBytes(ByteArray(512)) }))
    }
}
