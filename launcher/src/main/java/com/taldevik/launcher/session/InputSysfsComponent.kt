package com.taldevik.launcher.session

import android.os.FileObserver
import android.os.SystemClock
import android.system.Os
import android.util.Log
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.core.SessionPart
import java.io.File

/**
 * Lists the input nodes under [nodes] to the guest's udev: a mock sysfs tree
 * (bound over the guest's /sys/devices/virtual/input and /sys/class/input)
 * and one udev data record per node, so the guest sees each pad the way it
 * sees a real one.
 */
class InputSysfsComponent(
    private val nodes: File,
    base: File,
    private val udevData: File,
    private val deckPad: Boolean,
    private val steamVirtual: Boolean,
) : SessionPart() {

    /**
     * Host-side trees that binds() maps onto GUEST_DEVICES and GUEST_CLASS, so each symlink target
     * written below is a guest path that resolves only inside the guest.
     */
    private val devices = File(base, "devices")
    private val classDir = File(base, "class")

    /** Nodes currently shown, by index. */
    private val shown = HashSet<Int>()
    private var observer: FileObserver? = null
    /**
     * Guarded by this object's monitor; sync returns at once while false, so an observer event or
     * a padTypeChanged thread that arrives after stop writes nothing.
     */
    private var running = false

    /** Start over: the mocks are session-owned too, and must not outlive us. */
    fun prepare(): Boolean {
        // Clears and recreates both trees. Returns false if either is not a directory afterwards
        // or if any step throws.
        try {
            FileUtils.clear(devices)
            FileUtils.clear(classDir)
            devices.mkdirs()
            classDir.mkdirs()
            // Pad records left behind do not belong to this session.
            udevData.mkdirs()
            // Only names accepted by isPadRecord are deleted, so the directory's other records are
            // kept; a null listing deletes nothing.
            udevData.listFiles()?.forEach { if (isPadRecord(it.name)) it.delete() }
            return devices.isDirectory && classDir.isDirectory
        } catch (e: Exception) {
            Log.w(TAG, "pads: could not prepare the input sysfs: $e")
            return false
        }
    }

    /** What to bind over the guest's tree. */
    fun binds(): List<String> = listOf(
        "${devices.path}:$GUEST_DEVICES",
        "${classDir.path}:$GUEST_CLASS",
    )

    /**
     * Sets running before the first sync so that sync is not a no-op. It also registers this
     * instance as active so that padTypeChanged can reach it.
     */
    override fun start() {
        synchronized(this) { running = true }
        active = this
        // Creations, deletions, moves and finished writes in the nodes directory all lead to a
        // full resync rather than an update of one node.
        observer = object : FileObserver(
            nodes.path,
            FileObserver.CREATE or FileObserver.DELETE or FileObserver.MOVED_FROM or
                FileObserver.MOVED_TO or FileObserver.CLOSE_WRITE,
        ) {
            override fun onEvent(event: Int, path: String?) {
                // Either a node itself or the .uinput-eventN.uevent describing it.
                if (path != null && NODE_FILE.matches(path)) sync()
            }
        }.also { it.startWatching() }
        // Runs after startWatching, so nodes that existed before watching began are still picked
        // up, and later ones arrive as events.
        sync()
    }

    /**
     * The watcher stops first. Then, under the lock, running is cleared and every shown node is
     * hidden; shown is copied because hide removes from it.
     */
    override fun stop() {
        observer?.stopWatching()
        observer = null
        if (active === this) active = null
        synchronized(this) {
            running = false
            for (n in shown.toList()) hide(n)
        }
    }

    /**
     * Shares the monitor with start and stop, so the observer's thread and padTypeChanged's thread
     * never interleave their writes.
     */
    @Synchronized
    fun sync() {
        if (!running) return
        // Indexes 0 to 63 whose eventN exists. From 16 up a node also needs its
        // .uinput-eventN.uevent file. Below 16, with deckPad set, a padType of 0 hides them all
        // and a padType of 2 shows them.
        val want = (0 until NODE_LIMIT).filter {
            File(nodes, "event$it").exists() && (
                if (it >= FIRST_VIRTUAL) File(nodes, ".uinput-event$it.uevent").isFile
                else !ringWithdrawn(deckPad, padType)
            )
        }.toSet()
        // Set differences leave nodes that stay wanted untouched, so their files and record
        // timestamps are not rewritten.
        for (n in shown - want) hide(n)
        for (n in want - shown) show(n)
    }

    private fun show(node: Int) {
        val pad = if (node >= FIRST_VIRTUAL) {
            runCatching { File(nodes, ".uinput-event$node.uevent").readText() }
                .getOrNull()?.let { virtualPad(it) }
        } else ringPad(node, steamVirtual)
        // An unreadable or incomplete uevent leaves the node unshown with nothing written; a later
        // sync retries it.
        if (pad == null) return
        try {
            val dev = File(devices, "input$node")
            File(dev, "event$node").mkdirs()
            File(dev, "uevent").writeText(pad.uevent())
            File(dev, "name").writeText("${pad.name}\n")
            File(dev, "phys").writeText("${pad.phys}\n")
            File(dev, "uniq").writeText("${pad.uniq}\n")
            File(dev, "properties").writeText("0\n")
            File(dev, "").mkdirs()
            File(dev, "id/bustype").writeText("".format(pad.bus))
            File(dev, "id/vendor").writeText("".format(pad.vendor))
            File(dev, "id/product").writeText("".format(pad.product))
            File(dev, "id/version").writeText("".format(pad.version))
            // Every capability group reads as empty.
            File(dev, "capabilities")
                .also { it.mkdirs() }
                .also { d ->
                    for (g in CAPABILITIES) File(d, g).writeText("0\n")
                }
            link(File(dev, "subsystem"), GUEST_CLASS)

            // Character device numbers are 13:(64+node): node 3 gives 13:67. Nodes 0 to 63 map to
            // minors 64 to 127, the range isPadRecord treats as this component's.
            val minor = MINOR_BASE + node
            File(dev, "event$node/uevent").writeText(
                "MAJOR=${MAJOR}\nMINOR=$minor\nDEVNAME=input/event$node\n")
            File(dev, "event$node/dev").writeText("$MAJOR:$minor\n")
            link(File(dev, "event$node/subsystem"), GUEST_CLASS)
            link(File(dev, "event$node/device"), "$GUEST_DEVICES/input$node")

            // The initialization time is in microseconds of elapsed realtime. The same record is
            // stored under both the +input:inputN name and the minor number.
            val record = udevRecord(SystemClock.elapsedRealtimeNanos() / 1000)
            File(udevData, "+input:input$node").writeText(record)
            File(udevData, "$minor").writeText(record)
            // class/, populated like the kernel's.
            link(File(classDir, "input$node"), "$GUEST_DEVICES/input$node")
            link(File(classDir, "event$node"),
                "$GUEST_DEVICES/input$node/event$node")
            // Recorded only after every write succeeds; on any exception hide removes whatever was
            // partly written.
            shown.add(node)
            "pads: /dev/input/event$node listed for udev as \"${pad.name}"
                .format(pad.vendor, pad.product).also { Log.i(TAG, it) }
        } catch (e: Exception) {
            Log.w(TAG, "pads: could not list /dev/input/event$node for udev: $e")
            hide(node)
        }
    }

    /**
     * Each delete tolerates a missing file, so hide also cleans up a partial show. The log line
     * appears only for a node that was actually listed.
     */
    private fun hide(node: Int) {
        File(classDir, "event$node").delete()
        File(classDir, "input$node").delete()
        File(udevData, "${MINOR_BASE + node}").delete()
        File(udevData, "+input:input$node").delete()
        File(devices, "input$node").also { dir -> FileUtils.clear(dir); dir.delete() }
        if (shown.remove(node)) {
            Log.i(TAG, "pads: /dev/input/event$node no longer listed for udev")
        }
    }

    /**
     * Os.symlink fails if the path already exists, so the old entry is deleted first, which lets
     * show rewrite a node in place.
     */
    private fun link(at: File, target: String) {
        at.delete()
        Os.symlink(target, at.path)
    }

    companion object {
        /**
         * Nodes below this index are the built-in ones described by ringPad; nodes from it up are
         * uinput nodes described by their own uevent file.
         */
        private const val FIRST_VIRTUAL = 16
        const val GUEST_CLASS = "/sys/class/input"
        const val GUEST_DEVICES = "/sys/devices/virtual/input"
        private const val MAJOR = 13
        private const val MINOR_BASE = 64
        private const val NODE_LIMIT = 64
        private const val TAG = "SessionService"

        /**
         * The single running component that padTypeChanged notifies. stop clears it only if it
         * still points at that instance.
         */
        @Volatile private var active: InputSysfsComponent? = null

        /**
         * Matches eventN and .uinput-eventN.uevent; other names in the nodes directory trigger no
         * resync.
         */
        private val NODE_FILE = Regex("(\\.uinput-)?event\\d+(\\.uevent)?")
        private val CAPABILITIES = listOf("", "", "", "", "", "", "", "", "ff")

        /**
         * Pad type last reported. Read as [sync] runs rather than captured,
         * so a change reaches a component that is already running.
         */
        @Volatile private var padType: Int = -1

        /**
         * The type is stored before the component is read, so a sync started here or later sees
         * it. The sync runs on a new thread so the caller never waits on the component's lock or
         * file writes.
         */
        fun padTypeChanged(type: Int) {
            padType = type
            val component = active
            if (component != null) {
                Thread({ component.sync() }, "input-sysfs").start()
            }
        }

        /** Whether [name] is a udev data record this component writes. */
        internal fun isPadRecord(name: String): Boolean {
            Regex("").matchEntire(name)?.groupValues?.get(1)?.let {
                if (it.toInt() in 64 until 128) return true
            }
            // A +input:inputN name counts only for N below 64, the same bound as NODE_LIMIT.
            Regex("\\+input:input(\\d+)").matchEntire(name)?.groupValues?.get(1)?.let {
                if (it.toInt() < 64) return true
            }
            return false
        }

        /**
         * The timestamp leads the record, followed by properties marking an input joystick and the
         * seat and uaccess tags.
         */
        internal fun udevRecord(initializedUs: Long): String =
            "${initializedUs}\nE:ID_INPUT=1\nE:ID_INPUT_JOYSTICK=1\nE:ID_SERIAL=noserial\nG:seat\nG:uaccess\nQ:seat\nQ:uaccess\nV:1\n"

        /** The pad shown for one of the first, built-in nodes. */
        internal fun ringPad(node: Int, steamVirtual: Boolean): Pad =
            if (steamVirtual) {
                // steamVirtual chooses vendor 0x28DE, product 0x11FF; otherwise 0x045E, 0x028E.
                // Both use bus 3 and version 0x0110, with phys naming the node.
                Pad(3, 0x28DE, 0x11FF, 0x0110,
                    "Microsoft X-Box 360 pad $node", "usb-fakeinput/input$node", "".format(node))
            } else {
                Pad(3, 0x045E, 0x028E, 0x0110,
                    "Xbox 360 Controller ($node)", "usb-fakeinput/input$node", "".format(node))
            }

        /** Reads a pad from a uinput node's uevent description; null if incomplete. */
        internal fun virtualPad(uevent: String): Pad? {
            // Each line splits at its first '='; lines with no '=' or a leading '=' are dropped,
            // and for a repeated key the last value wins.
            val fields = uevent.lines().mapNotNull { line ->
                line.indexOf('=').takeIf { it > 0 }?.let { i ->
                    line.substring(0, i) to line.substring(i + 1).trim(*charArrayOf())
                }
            }.toMap()
            // PRODUCT must give exactly four values that parse as hex, taken in the order bus,
            // vendor, product, version; otherwise the pad is null.
            val ids = fields["PRODUCT"]?.split(*charArrayOf())
                ?.mapNotNull { it.toIntOrNull(16) }
                ?.takeIf { it.size == 4 } ?: return null
            // NAME is required, while PHYS and UNIQ fall back to empty.
            val name = fields["NAME"] ?: return null
            return Pad(ids[0], ids[1], ids[2], ids[3], name, fields["PHYS"] ?: "", fields["UNIQ"] ?: "")
        }

        /**
         * True only with deckPad set and a type other than 2, so the initial padType of -1
         * withdraws the built-in pads until type 2 is reported.
         */
        internal fun ringWithdrawn(deckPad: Boolean, type: Int): Boolean = deckPad && type != 2
    }

    /** A pad the host runs and the guest controls, as udev describes it. */
    data class Pad(
        val bus: Int, val vendor: Int, val product: Int, val version: Int,
        val name: String, val phys: String, val uniq: String,
    ) {
        /** /sys/devices/virtual/input/inputN/uevent. */
        fun uevent(): String =
            "PRODUCT=%x/%x/%x/%x\nNAME=\"$name\"\nPHYS=\"$phys\"\nUNIQ=\"$uniq\"\nPROP=0\n"
                .format(bus, vendor, product, version)
    }
}
