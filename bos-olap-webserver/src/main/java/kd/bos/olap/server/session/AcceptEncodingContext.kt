/*
 * Maps a comma-separated encoding header value to one supported compression, or to NULL when no
 * known code is listed.
 */
package kd.bos.olap.server.session

enum class AcceptEncodingContext(val code: String) {
    LZ4("lz4"),
    GZIP("gzip"),
    DEFLATE("deflate"),
    NULL("");

    companion object {
        fun parseToAcceptEncoding(value: String?): AcceptEncodingContext {
            val acceptEncodingSet = if (value.isNullOrBlank()) {
                mutableSetOf()
            } else {
                value.split(',').map { it.trim() }.toHashSet()
            }
            // The order of these checks sets the priority whatever the header order, so "gzip,
            // lz4" yields LZ4; each token must match a code exactly.
            return when {
                acceptEncodingSet.contains(LZ4.code) -> LZ4
                acceptEncodingSet.contains(GZIP.code) -> GZIP
                acceptEncodingSet.contains(DEFLATE.code) -> DEFLATE
                else -> NULL
            }
        }
    }
}
