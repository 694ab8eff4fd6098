/*
 * Exposes a set of named directory roots for browsing and zip download, resolving client paths of
 * the form rootName/relative against them. addRoot fills the name-to-directory map that getFiles
 * and downloadFiles both read, so roots must be registered before either is called. Both methods
 * normalize the resolved path and reject it unless it exists and stays inside its root.
 */
package kd.bos.olap.server

import java.io.File
import java.io.OutputStream
import kd.bos.olap.server.executor.FileTreeCommandExecutor
import kd.bos.olap.tools.Res
import kd.bos.olap.tools.ZipTool
import kd.bos.olapServer2.common.Paths
import org.apache.commons.io.FileUtils

class FileDownloader {
	
	private val _rootMap = mutableMapOf<String, File>()
	
	fun addRoot(name: String, path: String) {
		// A duplicate root name fails with IllegalArgumentException instead of replacing the
		// earlier directory.
		require(!_rootMap.containsKey(name))
		val dir = File(path).normalize()
		if (!dir.exists())
			throw Res.getIOException(Res.fileDownloaderException_1, path)
		_rootMap[name] = dir
	}
	
	fun getFiles(parent: String) : Iterable<FileTreeCommandExecutor.FileItemInfo> {
		return if (parent.isEmpty()) {
			// An empty parent lists the roots themselves, each sized as its whole directory tree.
			_rootMap.map { (name, dir) ->
				FileTreeCommandExecutor.FileItemInfo(name, name, true, dir.lastModified(), FileUtils.sizeOfDirectory(dir))
			}
		} else {
			//定位root目录
			val rootName = Paths.get(parent).first().toString()
			val rootDir : File = _rootMap[rootName] ?: throw Res.getIOException(Res.fileDownloaderException_3, parent)
			//定位parent目录
			val fileName = parent.substring(rootName.length).run {
				if (isEmpty())
					this
				else
					this.substring(1)
			}
			
			val parentDir = Paths.get(rootDir.absolutePath, fileName).normalize().toFile()
			
			if (!parentDir.exists()) {
				throw Res.getIOException(Res.fileDownloaderException_1, parent)
			}
			if (!parentDir.isDirectory) {
				throw Res.getIOException(Res.fileDownloaderException_2, parent)
			}
			// After normalization, a path such as "database/../x" lands outside the root and is
			// rejected here.
			if (!parentDir.startsWith(rootDir)) {
				throw Res.getIOException(Res.fileDownloaderException_3, parent)
			}
			
			// Skips the separator after the root, e.g. root "/data" and child "/data/a/f" give
			// "a/f", reported as "database/a/f".
			val startIndex = rootDir.absolutePath.length + 1
			val fileItemInfoList = ArrayList<FileTreeCommandExecutor.FileItemInfo>()
			// listFiles returns null on an I/O error, which yields an empty listing.
			val files = parentDir.listFiles() ?: return fileItemInfoList
			for (file in files) {
				require(file.absolutePath.startsWith(rootDir.absolutePath))
				//如果是目录，计算目录的总大小
				val name = file.name
				val path = file.absolutePath.substring(startIndex)
				val realPath = Paths.get(rootName, path).toString()
				val info = FileTreeCommandExecutor.FileItemInfo(
					name,
					realPath,
					file.isDirectory,
					file.lastModified(),
					FileUtils.sizeOf(file)
				)
				
				fileItemInfoList.add(info)
			}
			
			fileItemInfoList
		}
	}
	
	fun downloadFiles(fileList: List<String>, output: OutputStream) {
		val files = mutableListOf<String>()
		fileList.forEach {
			val rootName = Paths.get(it).first().toString()
			val rootDir : File = _rootMap[rootName] ?: throw Res.getIOException(Res.fileDownloaderException_3, it)
			//定位文件路径
			val fileName = it.substring(rootName.length).run {
				if (isEmpty())
					this
				else
					this.substring(1)
			}
			
			val file = Paths.get(rootDir.absolutePath, fileName).normalize().toFile()
			
			if (!file.exists()) {
				throw Res.getIOException(Res.fileDownloaderException_1, it)
			}
			// Same containment check as in getFiles, applied to every entry before anything is
			// zipped.
			if (!file.startsWith(rootDir)) {
				throw Res.getIOException(Res.fileDownloaderException_3, it)
			}
			
			files.add(file.toString())
		}
		
		ZipTool.zipWeb(files,output)
	}
	
	companion object {
		fun createFileDownloader(rootPath: String, dataPath: String): FileDownloader {
			return FileDownloader().also {
				it.addRoot("program", rootPath)
				it.addRoot("database", dataPath)
			}
		}
	}
}
