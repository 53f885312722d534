/*
 * Checks SessionFiles' readers for a nested, quoted key-value config: the startup movie's
 * LocalPath, the whole StartupMovie block and the Customization block. The sample puts a quoted
 * brace inside a value, and nests a Last block with its own LocalPath. A reader therefore has to
 * skip quoted text and take the key at the block's own level. An unnamed path reads as empty,
 * while an unreadable file reads as null.
 */
package com.taldevik.launcher.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SessionFilesTest {
    @get:Rule val temp = TemporaryFolder()

    private fun config(text: String): File = temp.newFile().apply { writeText(text) }

    /**
     * trimIndent strips the eight leading spaces the lines share and keeps the tabs, which the
     * block assertions count.
     */
    private val vdf = """
        "InstallConfigStore"
        {
        	"Software"
        	{
        		"Valve"
        		{
        			"Steam"
        			{
        				"Note"		"a \"quoted\" { brace"
        			}
        		}
        	}
        	"Music"
        	{
        		"Volume"		"0.5"
        	}
        	"Customization"
        	{
        		"StartupMovie"
        		{
        			"MovieID"		"0"
        			"Last"
        			{
        				"LocalPath"		"/old.webm"
        			}
        			"LocalPath"		"/uioverrides/movies/intro.webm"
        		}
        	}
        }
    """.trimIndent()

    @Test
    fun readsTheStartupMovieAndTheCustomizationSection() {
        val file = config(vdf)
        // The LocalPath inside Last is passed over; only the one directly inside StartupMovie is
        // read.
        assertEquals("/uioverrides/movies/intro.webm", SessionFiles.startupMovieLocalPath(file))
        assertEquals("/uioverrides/movies/intro.webm", SessionFiles.startupMoviePath(file))
        val block = SessionFiles.startupMovieBlock(file)!!
        assertEquals("\"StartupMovie\"", block.lines().first())
        // The block runs from its key line, with no leading tabs, to its closing brace, which
        // keeps its original indent.
        assertEquals("\t\t}", block.lines().last())
        val customization = SessionFiles.customizationBlock(file)!!.lines()
        // Three lines before the section, then the section itself.
        assertEquals(listOf("\t{", "\t\t\"Volume\"\t\t\"0.5\"", "\t}", "\t\"Customization\"", "\t{"),
            customization.take(5))
        assertEquals("\t}", customization.last())
    }

    @Test
    fun steamsDefaultWhenNothingIsNamed() {
        // No LocalPath in the block, or no block at all: Steam plays its own movie.
        val empty = config("\"Customization\"\n{\n\t\"StartupMovie\"\n\t{\n\t\t\"MovieID\"\t\t\"0\"\n\t}\n}\n")
        assertEquals("", SessionFiles.startupMovieLocalPath(empty))
        // startupMoviePath turns an empty LocalPath into null, while startupMovieLocalPath keeps
        // it as an empty string.
        assertNull(SessionFiles.startupMoviePath(empty))
        val none = config("\"InstallConfigStore\"\n{\n}\n")
        assertEquals("", SessionFiles.startupMovieLocalPath(none))
        assertNull(SessionFiles.startupMovieBlock(none))
        assertNull(SessionFiles.customizationBlock(none))
        // A config that cannot be read names nothing.
        val missing = File(temp.root, "absent.vdf")
        // Only an unreadable file makes startupMovieLocalPath return null.
        assertNull(SessionFiles.startupMovieLocalPath(missing))
        assertNull(SessionFiles.startupMovieBlock(missing))
    }
}
