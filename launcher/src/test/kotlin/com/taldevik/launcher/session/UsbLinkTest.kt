/*
 * Builds a small sysfs-like tree under the cache folder, with real symbolic links, and checks how
 * UsbLink finds a drive. blockDir resolves a name: id or a major:minor id through class/block or
 * dev/block. usbDevice walks up from a block folder to the nearest USB device, and generation
 * names a speed given in Mb/s. The second test checks when a slow-drive warning is due; its key
 * depends on a count that changes per boot. The tree and the session prefs are removed after each
 * test.
 */
package com.taldevik.launcher.session

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsbLinkTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val sys get() = File(context.cacheDir, "sys")

    private fun write(file: File, text: String) = file.apply { parentFile?.mkdirs(); writeText(text) }

    private fun link(at: File, to: File) {
        at.parentFile?.mkdirs()
        // The target is stored relative to the link's own folder, so it resolves wherever the tree
        // lives.
        Files.createSymbolicLink(at.toPath(), at.parentFile!!.toPath().relativize(to.toPath()))
    }

    @After
    fun cleanUp() {
        sys.deleteRecursively()
        SessionPrefs.sessionPrefs(context).edit().clear().commit()
    }

    @Test
    fun aUsbDriveIsFoundBehindItsBlockDevice() {
        // A USB 2.0 stick on a 5 Gb/s controller: root hub usb2, device 2-1, disk sda.
        val hub = File(sys, "devices/platform/xhci/usb2")
        // Both the root hub and the stick have speed and idVendor files, so their presence alone
        // cannot mark the stick as the device.
        write(File(hub, "speed"), "5000\n")
        write(File(hub, "idVendor"), "1d6b\n")
        val stick = File(hub, "2-1")
        write(File(stick, "speed"), "480\n")
        write(File(stick, "idVendor"), "0781\n")
        write(File(stick, "busnum"), "2\n")
        val disk = File(stick, "2-1:1.0/host0/target0:0:0/0:0:0:0/block/sda")
        write(File(disk, "dev"), "8:0\n")
        link(File(sys, "class/block/sda"), disk)
        link(File(sys, "dev/block/8:0"), disk)

        // Both ids lead through their links to the same canonical folder. 8:16 has no link, so it
        // gives null.
        val block = UsbLink.blockDir("name:sda", sys)!!
        assertEquals(disk.canonicalFile, block)
        assertEquals(block, UsbLink.blockDir("8:0", sys))
        assertNull(UsbLink.blockDir("8:16", sys))
        // The walk up stops at the stick, not at the root hub above it.
        assertEquals(stick.canonicalFile, UsbLink.usbDevice(block, sys))
        // A folder above any USB device gives null.
        assertNull(UsbLink.usbDevice(File(sys, "devices/platform/xhci").canonicalFile, sys))
        // 480 Mb/s names USB 2.0, and 5000 Mb/s names USB 3.2 Gen 1.
        assertEquals("USB 2.0", UsbLink.generation(480.0))
        assertEquals("USB 3.2 Gen 1", UsbLink.generation(5000.0))
    }

    @Test
    fun aSlowDriveIsDueUntilShownOrTurnedOff() {
        // The link holds the device id, the drive's 480 Mb/s, a label, the port's 5000 Mb/s and
        // the USB path.
        val key = UsbLink.dismissKey(3, UsbLink.Link("8:0", 480.0, "SanDisk", 5000.0, "2-1"))
        val drive = UsbLink.SlowDrive(key, "SanDisk", 480.0, 5000.0)
        // The port runs at 5000, so the 480 limit comes from the drive, not the port.
        assertFalse(drive.portLimited)
        assertTrue(UsbLink.stillDue(context, drive))
        // Once markShown has stored its key, the same drive is no longer due.
        UsbLink.markShown(context, drive)
        assertFalse(UsbLink.stillDue(context, drive))
        // The same drive after a reboot has another key, so it is asked about again.
        val rebooted = UsbLink.SlowDrive(UsbLink.dismissKey(4, UsbLink.Link("8:0", 480.0, "SanDisk", 5000.0, "2-1")), "SanDisk", 480.0, 5000.0)
        assertTrue(UsbLink.stillDue(context, rebooted))
        // Turning the warning off silences it whatever the key.
        SessionPrefs.setSlowUsbWarningOff(context, true)
        assertFalse(UsbLink.stillDue(context, rebooted))
    }
}
