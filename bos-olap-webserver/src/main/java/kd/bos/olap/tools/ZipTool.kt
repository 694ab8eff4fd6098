/*
 * Writes files and directories into a zip stream under names relative to their shared base folder.
 * It also extracts a zip stream into a folder and refuses entries that would land outside it.
 * Neither method closes the caller's stream.
 */
package kd.bos.olap.tools

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object ZipTool {

    /**
     * 把文件(目录连同其内容)压缩到输出流，每个文件以其相对于包含全部文件的最深目录的路径放在压缩包中，已有的条目不再重复；输出流不关闭
     */
    fun zipWeb(files: List<String>, output: OutputStream) {
        val zip = ZipOutputStream(output)
        val paths = files.map { File(it).absoluteFile.toPath().normalize() }
        // Example: for /a/b/x.txt and /a/c the base starts at /a/b and climbs to /a because the
        // parent of /a/c doesn't start with /a/b, giving b/x.txt and c/...; with no shared folder,
        // base is null and each path's names without its root are used.
        var base = paths.firstOrNull()?.parent
        for (path in paths) {
            while (base != null && path.parent?.startsWith(base) != true) {
                base = base.parent
            }
        }
        val added = HashSet<String>()
        for ((index, path) in files.withIndex()) {
            val file = File(path)
            // Files are checked one at a time while writing, so a missing later file throws after
            // earlier entries are already in the stream.
            if (!file.exists()) {
                throw Res.getIOException(Res.zipToolException_1, path)
            }
            addEntry(zip, file, (base?.relativize(paths[index]) ?: paths[index]).joinToString("/"), added)
        }
        zip.finish()
        zip.flush()
    }

    private fun addEntry(zip: ZipOutputStream, file: File, entryName: String, added: MutableSet<String>) {
        if (file.isDirectory) {
            // added holds entry names already written, so a file listed twice or lying inside a
            // listed directory is stored once; directory entries end in "/".
            if (added.add("$entryName/")) {
                zip.putNextEntry(ZipEntry("$entryName/"))
                zip.closeEntry()
            }
            file.listFiles()?.forEach { addEntry(zip, it, "$entryName/${it.name}", added) }
        } else if (added.add(entryName)) {
            zip.putNextEntry(ZipEntry(entryName))
            FileInputStream(file).use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }

    /**
     * 把压缩流解压到目录path下
     */
    fun unzip(input: InputStream, path: String) {
        val target = File(path).canonicalFile
        val zip = ZipInputStream(input)
        var entry = zip.nextEntry
        while (entry != null) {
            val file = File(target, entry.name).canonicalFile
            // Canonical paths resolve ".." and links, so an entry such as ../x that would leave
            // target is rejected before anything is written.
            if (!file.toPath().startsWith(target.toPath())) {
                throw Res.getIOException(Res.zipToolException_2, entry.name)
            }
            val dir = if (entry.isDirectory) file else file.parentFile
            if (!dir.exists() && !dir.mkdirs()) {
                throw Res.getIOException(Res.zipToolException_3, dir.path)
            }
            if (!entry.isDirectory) {
                FileOutputStream(file).use { zip.copyTo(it) }
            }
            entry = zip.nextEntry
        }
    }
}
