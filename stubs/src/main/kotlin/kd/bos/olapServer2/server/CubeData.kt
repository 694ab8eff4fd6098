// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.server

import java.math.BigDecimal
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.locks.ReentrantReadWriteLock

internal class CubeDimension(var name: String = "", var members: List<String> = listOf())

/** one change: a measure of a cell set to a value by a transaction (the cube version it made) */
internal class RedoEntry(
    var lsn: Long = 0L,
    var transactionId: Long = 0L,
    var time: Long = 0L,
    var cell: List<String> = listOf(),
    var measure: String = "",
    var value: Any? = null
)

/**
 * The JSON form of a cube: its file (kind cube), a backup of it (kind snapshot), or a time backup (kind redo:
 * its metadata and the changes, no cells). A cell is its members followed by its measure values.
 */
internal class CubeFile(
    var kind: String = KIND_CUBE,
    var name: String = "",
    var dimensions: List<CubeDimension> = listOf(),
    var measures: List<String> = listOf(),
    var version: Long = 0L,
    var cells: List<List<Any?>> = listOf(),
    var redo: List<RedoEntry> = listOf()
) {
    companion object {
        const val KIND_CUBE = "cube"
        const val KIND_SNAPSHOT = "snapshot"
        const val KIND_REDO = "redo"
    }
}

/**
 * A cube in memory: ordered dimensions with their members, measures, cells (members -> measure values),
 * the version of its last committed write, its redo history and its sandboxes.
 * [lock] guards cells, version and redo; [writeGate] lets one write or metadata transaction in at a time.
 */
internal class Cube(val name: String, val dimensions: List<CubeDimension>, val measures: List<String>, var version: Long) {
    val memberSets: List<Set<String>> = dimensions.map { it.members.toHashSet() }
    val cells = HashMap<List<String>, Array<Any?>>()
    val redo = ArrayList<RedoEntry>()
    val lock = ReentrantReadWriteLock()
    val writeGate = Semaphore(1)
    val sandboxes = ConcurrentHashMap<String, HashMap<List<String>, Array<Any?>>>()

    fun dimensionIndex(dimension: String): Int =
        dimensions.indexOfFirst { it.name == dimension }.takeIf { it >= 0 }
            ?: throw IllegalArgumentException("cube $name has no dimension $dimension")

    fun measureIndex(measure: String): Int =
        measures.indexOf(measure).takeIf { it >= 0 } ?: throw IllegalArgumentException("cube $name has no measure $measure")

    fun isMember(dimensionIndex: Int, member: String): Boolean = memberSets[dimensionIndex].contains(member)

    /** sets measure [measureIndex] of cell [key] in [target]; a cell without values goes */
    fun setValue(target: HashMap<List<String>, Array<Any?>>, key: List<String>, measureIndex: Int, value: Any?) {
        val values = target.getOrPut(key) { arrayOfNulls(measures.size) }
        values[measureIndex] = value
        if (values.all { it == null }) {
            target.remove(key)
        }
    }

    fun copyCells(): HashMap<List<String>, Array<Any?>> =
        HashMap<List<String>, Array<Any?>>(cells.size).also { copy -> cells.forEach { (k, v) -> copy[k] = v.copyOf() } }

    fun toFile(kind: String, cells: Map<List<String>, Array<Any?>>, redo: List<RedoEntry>): CubeFile = CubeFile(
        kind, name, dimensions, measures, version,
        cells.map { (key, values) -> key + values.toList() },
        redo
    )

    companion object {
        fun fromFile(name: String, file: CubeFile): Cube {
            val cube = Cube(name, file.dimensions, file.measures, file.version)
            val size = file.dimensions.size
            for (cell in file.cells) {
                cube.cells[cell.subList(0, size).map { it.toString() }] = cell.subList(size, cell.size).map { normalize(it) }.toTypedArray()
            }
            for (entry in file.redo) {
                entry.value = normalize(entry.value)
                cube.redo.add(entry)
            }
            return cube
        }

        /** a measure value: a number (kept as BigDecimal), a text or nothing */
        fun normalize(value: Any?): Any? = when (value) {
            null -> null
            is BigDecimal -> value
            is Number -> BigDecimal(value.toString())
            is String -> value
            else -> throw IllegalArgumentException("unsupported measure value: $value")
        }
    }
}
