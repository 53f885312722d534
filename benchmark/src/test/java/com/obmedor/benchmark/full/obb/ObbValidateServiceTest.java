/*
 * Drives ObbValidateService against an expansion file it builds in the OBB dir, named for version
 * 8000300, with the downloader service bound in by hand. runUntil starts the service, idles the
 * main looper and reads the broadcasts until a validate or download result arrives. The tests then
 * check the result action, and that ObbPrefs saved the new version after a passing check but kept
 * the old one after a failed or stopped one. Without the file, the validation starts the
 * downloader, which the test runs itself.
 */
package com.obmedor.benchmark.full.obb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class ObbValidateServiceTest {
    private static final String START = "com.obmedor.ABenchMark.full.START_OBB_VALIDATE";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The version in the name, 8000300, is the one the passing test then finds saved.
     */
    private final File file = new File(app.getObbDir(), "main.8000300." + app.getPackageName() + ".obb");
    private ServiceController<ObbDownloaderService> downloader;

    /** The system's part: binding ObbDownloaderService reaches that service. */
    @Before
    public void connectTheDownloader() {
        // Created but not started; the test that needs it started passes it the intent the
        // validation service sent.
        downloader = Robolectric.buildService(ObbDownloaderService.class).create();
        Intent bind = new Intent(app, ObbDownloaderService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), downloader.get().onBind(bind));
    }

    @After
    public void deleteTheExpansionFile() {
        file.delete();
    }

    @Test
    public void aPresentExpansionFileIsCheckedEntryByEntryAndItsVersionSaved() throws Exception {
        expansionFile(false);
        // A saved version of 1 differs from the file's 8000300, so the service has to check the
        // file entry by entry.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ObbVersionCode", 1).apply();
        List<String> actions = runUntil("com.obmedor.benchmark.full.OBB_VALIDATE_", false);
        assertTrue(actions.contains("com.obmedor.benchmark.full.OBB_VALIDATE_START"));
        assertTrue(actions.contains("com.obmedor.benchmark.full.OBB_DOWNLOAD_PERCENT"));
        assertEquals("com.obmedor.benchmark.full.OBB_VALIDATE_FINISHED", actions.get(actions.size() - 1));
        assertEquals(8000300, ObbPrefs.getSavedObbVersion(app));
    }

    @Test
    public void aWrongCrcFailsTheCheckAndKeepsTheOldVersion() throws Exception {
        expansionFile(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ObbVersionCode", 1).apply();
        // The first entry's CRC is off by one, so the check fails and the saved 1 stays.
        List<String> actions = runUntil("com.obmedor.benchmark.full.OBB_VALIDATE_", false);
        assertEquals("com.obmedor.benchmark.full.OBB_VALIDATE_ERROR", actions.get(actions.size() - 1));
        assertEquals(1, ObbPrefs.getSavedObbVersion(app));
    }

    @Test
    public void aCheckCutShortByTheServiceStoppingKeepsTheOldVersion() throws Exception {
        expansionFile(false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ObbVersionCode", 1).apply();
        // Destroyed right after its start command, the service ends the check early and reports an
        // error rather than a pass.
        List<String> actions = runUntil("com.obmedor.benchmark.full.OBB_VALIDATE_", true);
        assertEquals("com.obmedor.benchmark.full.OBB_VALIDATE_ERROR", actions.get(actions.size() - 1));
        assertEquals(1, ObbPrefs.getSavedObbVersion(app));
    }

    @Test
    public void aCheckedVersionSkipsTheCrcPass() throws Exception {
        expansionFile(true);
        // No saved version is set here, and even with a bad CRC the run reports DOWNLOAD_FINISHED
        // then VALIDATE_FINISHED, so no CRC pass ran.
        List<String> actions = runUntil("com.obmedor.benchmark.full.OBB_VALIDATE_", false);
        assertEquals("com.obmedor.benchmark.full.OBB_DOWNLOAD_FINISHED", actions.get(0));
        assertEquals("com.obmedor.benchmark.full.OBB_VALIDATE_FINISHED", actions.get(1));
    }

    @Test
    public void withoutTheFileTheDownloaderIsRefusedByTheLicenceCheck() {
        Robolectric.buildService(ObbValidateService.class, new Intent(START)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ObbDownloaderService.class.getName(), started.getComponent().getClassName());
        // The started service's intent is only recorded, so the test delivers it to the downloader
        // itself.
        downloader.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.obmedor.benchmark.full.OBB_DOWNLOAD_START", sent.get(0).getAction());
        Intent error = sent.get(sent.size() - 1);
        assertEquals("com.obmedor.benchmark.full.OBB_DOWNLOAD_ERROR", error.getAction());
        assertEquals("Download refused: this copy is not licensed", error.getStringExtra("state_desc"));
    }

    @Test
    public void theAlarmReceiverStartsTheDownloader() {
        new ObbAlarmReceiver().onReceive(app, new Intent());
        assertEquals(new ComponentName(app, ObbDownloaderService.class), shadowOf(app).getNextStartedService().getComponent());
    }

    /**
     * Starts the service as TransferActivity does, stopped again at once when asked, and lets it run until a
     * broadcast action starts with prefix.
     */
    private List<String> runUntil(String prefix, boolean stopAtOnce) throws InterruptedException {
        ServiceController<ObbValidateService> service =
                Robolectric.buildService(ObbValidateService.class, new Intent(START)).create().startCommand(0, 1);
        if (stopAtOnce) service.destroy();
        List<String> actions = new ArrayList<>();
        // The 60 s limit is wall-clock time, while each pass advances the simulated main looper by
        // 20 ms; the sleep gives real time to work that does not run on the looper.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The shadow keeps every broadcast ever sent, so the list is rebuilt from scratch on
            // each pass.
            actions.clear();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) actions.add(sent.getAction());
            String last = actions.get(actions.size() - 1);
            // A START action only announces work, so the loop waits past it: OBB_VALIDATE_START is
            // skipped, while OBB_VALIDATE_FINISHED or OBB_VALIDATE_ERROR returns.
            if (last.startsWith(prefix) && !last.endsWith("START")) return actions;
            Thread.sleep(1);
        }
        throw new AssertionError("no result: " + actions);
    }

    /**
     * The expansion file ObbPrefs expects, at its exact size: a zip of two stored entries of zeros (sparse on
     * disk), a small one first, whose CRC is wrong when asked.
     */
    private void expansionFile(boolean wrongCrc) throws IOException {
        ObbEntry entry = ObbPrefs.expansionFiles[0];
        long small = 4096;
        // The two entries fill what the headers leave: two 31-byte local headers, two 47-byte
        // central ones and a 22-byte end record, so big is fileSize - 4096 - 62 - 94 - 22, that is
        // fileSize - 4274.
        long big = entry.fileSize - small - 2 * (30 + 1) - 2 * (46 + 1) - 22;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            long[] sizes = {small, big};
            long[] crcs = {zeroCrc(small) + (wrongCrc ? 1 : 0), zeroCrc(big)};
            long[] offsets = new long[2];
            long at = 0;
            for (int i = 0; i < 2; i++) {
                offsets[i] = at;
                // Only headers are written, and each seek skips past the previous entry's data.
                out.seek(at);
                out.write(header(0x04034b50, "" + i, crcs[i], sizes[i], -1));
                // The next local header follows this one's 31 bytes and its data: offsets 0, then
                // 4127.
                at += 30 + 1 + sizes[i];
            }
            out.seek(at);
            for (int i = 0; i < 2; i++) out.write(header(0x02014b50, "" + i, crcs[i], sizes[i], offsets[i]));
            ByteBuffer end = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
            // End record: disk numbers 0, two entries on this disk and two in all, a 94-byte
            // central directory starting at at, and no comment.
            end.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 2).putShort((short) 2)
                    .putInt(2 * (46 + 1)).putInt((int) at).putShort((short) 0);
            out.write(end.array());
        }
        assertEquals(entry.fileSize, file.length());
    }

    /** A local (offset -1) or central zip header of a stored entry. */
    private static byte[] header(int signature, String name, long crc, long size, long offset) {
        boolean central = offset >= 0;
        ByteBuffer b = ByteBuffer.allocate((central ? 46 : 30) + name.length()).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(signature);
        // Central headers put a version-made-by field before the fields they share with local
        // ones, which makes them 46 bytes before the name, against the local 30.
        if (central) b.putShort((short) 20);
        b.putShort((short) 20).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        // A stored entry's compressed and uncompressed sizes are both the plain data length.
        b.putInt((int) crc).putInt((int) size).putInt((int) size).putShort((short) name.length()).putShort((short) 0);
        // Comment length, disk start, internal and external attributes, then the offset of the
        // entry's local header.
        if (central) b.putShort((short) 0).putShort((short) 0).putShort((short) 0).putInt(0).putInt((int) offset);
        b.put(name.getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    private static long zeroCrc(long length) {
        CRC32 crc = new CRC32();
        byte[] zeros = new byte[1 << 20];
        // Feeds zeros in 1 MiB chunks, so a length of many megabytes never needs a buffer that
        // large, and the last chunk is cut to what is left.
        for (long left = length; left > 0; left -= zeros.length) crc.update(zeros, 0, (int) Math.min(left, zeros.length));
        return crc.getValue();
    }
}
