/*
 * Parses config.vdf with a small tokenizer that yields quoted strings, bare words and braces along
 * with their offsets. It then finds the first object with a given name and reads keys from it.
 * Each public reader loads the file afresh, so a missing or unreadable file yields null. The block
 * readers return slices of the original text, so formatting and comments are kept as written.
 */
package com.taldevik.launcher.session

import java.io.File

/**
 * Reads Steam's text config (config.vdf): the StartupMovie block that names the boot movie and
 * the Customization section around it.
 */
object SessionFiles {

    /** Lines shown before the Customization section. */
    private const val LINES_BEFORE = 3

    /**
     * The movie path the StartupMovie block names ("LocalPath"), or null when the config cannot
     * be read or names none.
     */
    fun startupMoviePath(config: File): String? = startupMovieLocalPath(config)?.takeIf { it.isNotEmpty() }

    /**
     * The StartupMovie block's "LocalPath"; "" when the block or the key is missing, which is
     * Steam's own default movie. Null when the config cannot be read.
     */
    fun startupMovieLocalPath(config: File): String? {
        val text = read(config) ?: return null
        val block = find(text, "StartupMovie") ?: return ""
        return value(block, "LocalPath") ?: ""
    }

    /** The StartupMovie block as written, from its name to its closing brace. */
    fun startupMovieBlock(config: File): String? {
        val text = read(config) ?: return null
        return find(text, "StartupMovie")?.let { text.substring(it.start, it.end) }
    }

    /** The Customization section as written, with the [LINES_BEFORE] lines before it. */
    fun customizationBlock(config: File): String? {
        val text = read(config) ?: return null
        val block = find(text, "Customization") ?: return null
        // Start of the section's own line, then back one line at a time.
        var from = text.lastIndexOf('\n', block.start - 1) + 1
        // from - 2 steps back past the newline that ends the previous line, so each pass lands at
        // the start of the line above. At the start of the text lastIndexOf gives -1, so from
        // becomes 0 and the remaining passes do nothing.
        repeat(LINES_BEFORE) { if (from > 0) from = text.lastIndexOf('\n', from - 2) + 1 }
        return text.substring(from, block.end)
    }

    private fun read(config: File): String? = runCatching { config.readText() }.getOrNull()

    /** A string or a brace of the text, with where it stands. */
    private class Token(val brace: Char?, val value: String, val start: Int, val end: Int)

    /** An object: its name's start and the end of its closing brace; [open] is the token index of "{". */
    private class Block(val start: Int, val end: Int, val open: Int, val close: Int, val tokens: List<Token>)

    /** Quoted or bare strings and braces; `//` comments are skipped. */
    private fun tokens(text: String): List<Token> {
        val out = ArrayList<Token>()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                c.isWhitespace() -> i++
                c == '/' && text.startsWith("//", i) -> i = text.indexOf('\n', i).let { if (it < 0) text.length else it }
                c == '{' || c == '}' -> { out += Token(c, "", i, i + 1); i++ }
                c == '"' -> {
                    val value = StringBuilder()
                    var j = i + 1
                    while (j < text.length && text[j] != '"') {
                        // Steam escapes backslashes and quotes inside values.
                        if (text[j] == '\\' && j + 1 < text.length) j++
                        value.append(text[j])
                        j++
                    }
                    // An unterminated string runs to the end of the text; its end offset is
                    // clamped so later substring calls stay in range.
                    out += Token(null, value.toString(), i, minOf(j + 1, text.length))
                    i = j + 1
                }
                else -> {
                    var j = i
                    // A bare word ends at whitespace, a brace or a quote, so the text key{ yields
                    // the word key and then a brace.
                    while (j < text.length && !text[j].isWhitespace() && text[j] != '{' && text[j] != '}' && text[j] != '"') j++
                    out += Token(null, text.substring(i, j), i, j)
                    i = j
                }
            }
        }
        return out
    }

    /** The first object named [name] (names compare without case, as Steam does). */
    private fun find(text: String, name: String): Block? {
        val tokens = tokens(text)
        for (k in 0 until tokens.size - 1) {
            val key = tokens[k]
            // A name counts only when it is a string directly followed by "{". Depth is then
            // counted from that brace until it returns to zero.
            if (key.brace != null || tokens[k + 1].brace != '{' || !key.value.equals(name, true)) continue
            var depth = 0
            for (m in k + 1 until tokens.size) {
                when (tokens[m].brace) {
                    '{' -> depth++
                    '}' -> if (--depth == 0) return Block(key.start, tokens[m].end, k + 1, m, tokens)
                }
            }
            // If the matched object's braces never close, the search ends here with null and later
            // objects of the same name are not tried.
            return null
        }
        return null
    }

    /** The value of [key] directly inside [block]; nested objects are not looked into. */
    private fun value(block: Block, key: String): String? {
        val tokens = block.tokens
        // Walks the tokens between the block's own braces. A string followed by a string is taken
        // as a key and its value and is stepped over as a pair, so a value is never read as a key.
        var m = block.open + 1
        while (m < block.close) {
            val token = tokens[m]
            if (token.brace == null && m + 1 < block.close) {
                val next = tokens[m + 1]
                if (next.brace == '{') {
                    // Skip the nested object.
                    var depth = 0
                    var n = m + 1
                    while (n < block.close) {
                        when (tokens[n].brace) { '{' -> depth++; '}' -> depth-- }
                        n++
                        if (depth == 0) break
                    }
                    m = n
                    continue
                }
                if (next.brace == null) {
                    if (token.value.equals(key, true)) return next.value
                    m += 2
                    continue
                }
            }
            // A lone string just before the closing brace, or a stray brace, is stepped over one
            // token at a time.
            m++
        }
        return null
    }
}
