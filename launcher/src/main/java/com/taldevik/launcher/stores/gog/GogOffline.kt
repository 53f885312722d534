/*
 * Installs or patches a GOG game from offline installer files. fetch downloads each part of the
 * proposal's patch into the folder's download directory, reusing parts already there, and returns
 * the first part. run starts that file in the guest with Proton. refresh and apply both go through
 * fetch and then run before writing the proposal's target record; apply also steps the operation
 * journal so an interrupted patch can be recognised.
 */
package com.taldevik.launcher.stores.gog

import android.content.Context
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.runtime.GuestCommand
import com.taldevik.launcher.session.NoSteamLaunch
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * GOG's offline installers and patches: the parts of the proposal's download are fetched into
 * the folder's ".taldevik-gog/downloads" and checked, then the installer runs silently in the
 * guest (through Proton) into the folder.
 */
object GogOffline {
    /** Runs the proposal's full offline installer over the folder and records the version it installed. */
    fun refresh(context: Context, proposal: GogMaintenance.Proposal, handle: DownloadQueue.JobHandle, stop: AtomicBoolean) {
        val installer = fetch(proposal, handle, stop) ?: return
        handle.stage(DownloadStage.INSTALL)
        val code = run(context, proposal, installer)
        // A non-zero exit throws, so the target record is written only after a clean install.
        check(code == 0) { "The GOG installer failed (exit $code)" }
        proposal.target.write(proposal.folder)
    }

    /**
     * Applies the proposal's offline patch: once it is downloaded, [onStart] is told and the
     * journal records each phase, so an interrupted patch is known for recovery. The record it
     * leaves is verified only when the patch installer succeeded. False when stopped before it ran.
     */
    fun apply(context: Context, proposal: GogMaintenance.Proposal, handle: DownloadQueue.JobHandle, stop: AtomicBoolean, onStart: () -> Unit): Boolean {
        val journal = GogFiles.journal(proposal.folder)
        val installer = fetch(proposal, handle, stop) ?: return false
        // The journal must already exist when apply is called. Each phase rewrites it with the new
        // phase name.
        fun phase(name: String) = GogFiles.write(journal, checkNotNull(GogFiles.read(journal)) { "GOG operation journal is missing" }.put("phase", name))
        phase("patch-starting")
        onStart()
        phase("patch-applying")
        handle.stage(DownloadStage.INSTALL)
        val code = run(context, proposal, installer)
        // When the patch installer fails, the journal is marked uncertain and the record is still
        // written, but unverified.
        if (code != 0) phase("patch-uncertain")
        proposal.target.copy(verified = code == 0).write(proposal.folder)
        return true
    }

    /** The downloaded and checked parts, the first being the installer to run; null when stopped. */
    private fun fetch(proposal: GogMaintenance.Proposal, handle: DownloadQueue.JobHandle, stop: AtomicBoolean): File? {
        val download = checkNotNull(proposal.patch) { "No GOG installer was chosen" }
        val dir = GogFiles.inside(proposal.folder, ".taldevik-gog/downloads").apply { mkdirs() }
        var done = 0L
        val files = download.parts.map { part ->
            val file = File(dir, "${part.id.ifEmpty { "part" }}-${File(part.name).name.ifEmpty { "setup.exe" }}")
            // A part on disk with the expected size is reused when it has no md5 or its md5
            // matches. Its size still counts toward progress.
            if (!(file.length() == part.size && (part.md5.isEmpty() || GogFiles.hash(file, "MD5").equals(part.md5, true)))) {
                // done accumulates over all parts, so progress runs against the whole download
                // size.
                GogFallback.download(listOf(part.url), file, part.size, stop, { n -> done += n; handle.progress(done, download.size) })
                if (stop.get()) return null
                check(part.md5.isEmpty() || GogFiles.hash(file, "MD5").equals(part.md5, true)) { "The GOG download of ${part.name} is damaged" }
            } else done += part.size
            file
        }
        return files.firstOrNull()
    }

    /** Runs [installer] silently into the proposal's folder; its exit code. */
    private fun run(context: Context, proposal: GogMaintenance.Proposal, installer: File): Int {
        val folder = checkNotNull(AddedGames.guestPath(context, proposal.folder)) { "The GOG folder is unavailable to Linux" }
        val exe = checkNotNull(AddedGames.guestPath(context, installer)) { "The GOG installer is unavailable to Linux" }
        // A non-numeric id gives 0; larger numbers keep only their low 32 bits.
        val app = (proposal.target.id.toLongOrNull() ?: 0L) and 0xffffffffL
        return GuestCommand.run(
            context,
            listOf(NoSteamLaunch.PROTON_RUN, "--app", "$app", "--dir", folder, "--", exe,
                "/VERYSILENT", "/SUPPRESSMSGBOXES", "/NORESTART", "/SP-", "/DIR=Z:" + folder.replace('/', '\\')),
            name = "gog-offline",
            extraBinds = StoreInstallRoot.externalBindSpecs(context),
        )
    }
}
