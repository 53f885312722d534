package com.taldevik.launcher.session

/**
 * Recognizes Steam's client setup failing in session log lines, which says
 * whether it was the download and what curl said.
 */
class SteamClientSetupFailure(val curlError: String?) {

    /**
     * A failure is counted as a download failure only when a curl error line came before the
     * marker.
     */
    val download: Boolean get() = curlError != null

    companion object {
        const val MARKER = "== steam: the Steam client could not be set up"
        private const val STEP = "checking the Steam client"
        private const val X64_STEP = "checking the x86-64 Steam client"
        private val CURL_ERROR = Regex("curl: \\(\\d+\\).*")

        /**
         * The last failure in the given log lines, if any. A line mentioning
         * the setup step clears the earlier findings.
         */
        fun find(lines: Sequence<String>): SteamClientSetupFailure? {
            var curlError: String? = null
            var failure: SteamClientSetupFailure? = null
            for (line in lines) {
                when {
                    // A new setup attempt starts here, so the findings of an earlier attempt are
                    // dropped.
                    line.contains(STEP) || line.contains(X64_STEP) -> {
                        curlError = null
                        failure = null
                    }
                    // The curl error is taken from the last such line seen since the latest step
                    // line; with no marker after that step line, the result is null.
                    line.contains(MARKER) -> failure = SteamClientSetupFailure(curlError)
                    else -> CURL_ERROR.find(line)?.let { curlError = it.value.trim() }
                }
            }
            return failure
        }
    }
}
