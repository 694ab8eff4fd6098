// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.common

/**
 * A dotted version ("2", "2.1", "2.688.0.SNAPSHOT"). Parts compare as numbers when both are numbers, else as text;
 * missing parts count as 0, so "2.1" equals "2.1.0".
 */
class Version private constructor(val stringValue: String, private val parts: List<String>) : Comparable<Version> {

    val majorVersion: Int get() = parts[0].toInt()

    val minorVersion: Int get() = parts.getOrNull(1)?.toIntOrNull() ?: 0

    override fun compareTo(other: Version): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val a = parts.getOrElse(i) { "0" }
            val b = other.parts.getOrElse(i) { "0" }
            val an = a.toLongOrNull()
            val bn = b.toLongOrNull()
            val c = if (an != null && bn != null) an.compareTo(bn) else a.compareTo(b)
            if (c != 0) return c
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is Version && compareTo(other) == 0

    override fun hashCode(): Int = parts.map { it.toLongOrNull()?.toString() ?: it }.dropLastWhile { it == "0" }.hashCode()

    override fun toString(): String = stringValue

    companion object {
        private val pattern = Regex("^\\d+(\\.\\w+)*$")

        /** The version of this build: the Implementation-Version of the packaged jar, else the project's version 1.0. */
        private val current: Version = createVersion(
            Version::class.java.`package`?.implementationVersion
                ?: Version::class.java.`package`?.specificationVersion
                ?: "1.0"
        )

        @JvmStatic
        fun createVersion(text: String): Version {
            val s = text.trim()
            require(pattern.matches(s)) { "Invalid version: $text" }
            return Version(s, s.split('.'))
        }

        @JvmStatic
        fun getCurrentVersion(): Version = current
    }
}
