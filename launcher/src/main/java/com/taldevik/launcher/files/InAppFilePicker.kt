package com.taldevik.launcher.files

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.ui.LocalPalette
import com.taldevik.launcher.ui.PrimaryButton
import com.taldevik.launcher.ui.SmallIconButton
import com.taldevik.launcher.ui.TaldeVikTheme
import com.taldevik.launcher.ui.focusGlide
import java.io.File

/**
 * The launcher's own folder picker: browses the device's storage and answers with the chosen folder
 * (RESULT_OK, data = its file Uri). Works where the system's document picker is missing or cannot give paths.
 */
class InAppFilePicker : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val start = intent.getStringExtra(EXTRA_START)?.let(::File)?.takeIf { it.isDirectory }
            ?: Environment.getExternalStorageDirectory()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        setContent {
            TaldeVikTheme {
                val history = remember { mutableStateListOf<File>() }
                var dir by remember { mutableStateOf(start) }
                fun go(to: FileManagerNavigation) {
                    when (to) {
                        FileManagerNavigation.EXIT -> finish()
                        FileManagerNavigation.RETURN_TO_START -> if (dir != start) { history += dir; dir = start }
                        FileManagerNavigation.BACK -> if (history.isNotEmpty()) dir = history.removeAt(history.lastIndex) else finish()
                        FileManagerNavigation.UP -> dir.parentFile?.let { history += dir; dir = it }
                    }
                }
                BackHandler { go(FileManagerNavigation.BACK) }
                val p = LocalPalette.current
                Column(Modifier.fillMaxSize().background(p.background).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        SmallIconButton(Icons.Filled.Close, stringResource(R.string.common_close), p.onBackground) { go(FileManagerNavigation.EXIT) }
                        SmallIconButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back), p.onBackground) { go(FileManagerNavigation.BACK) }
                        SmallIconButton(Icons.Filled.ArrowUpward, stringResource(R.string.picker_up), p.onBackground) { go(FileManagerNavigation.UP) }
                        SmallIconButton(Icons.Filled.Home, stringResource(R.string.picker_start), p.onBackground) { go(FileManagerNavigation.RETURN_TO_START) }
                        Text(title, Modifier.weight(1f), color = p.onBackground, fontSize = 18.sp)
                    }
                    Text(dir.path, color = p.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.testTag("picker-path"))
                    val folders = dir.listFiles { f -> f.isDirectory && !f.isHidden }.orEmpty().sortedBy { it.name.lowercase() }
                    LazyColumn(Modifier.weight(1f)) {
                        items(folders, key = { it.path }) { f ->
                            Row(
                                Modifier.fillMaxWidth().focusGlide().clickable { history += dir; dir = f }.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Icon(Icons.Filled.Folder, null, tint = p.signal)
                                Text(f.name, color = p.onBackground)
                            }
                        }
                    }
                    PrimaryButton(stringResource(R.string.picker_use_folder), modifier = Modifier.fillMaxWidth()) {
                        setResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(dir)))
                        finish()
                    }
                }
            }
        }
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_START = "start"

        /** An intent that picks a folder under [title], starting in [start] (else the shared storage). */
        fun buildDirIntent(context: Context, title: String, start: String?): Intent =
            Intent(context, InAppFilePicker::class.java).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_START, start)
    }
}
