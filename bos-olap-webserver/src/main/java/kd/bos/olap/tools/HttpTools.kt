/*
 * Uploads a local file to the transportFile service on another host over HTTP and turns a non-200
 * reply into an exception. transportRecoveryFile streams the file as the request body. In its
 * finally block it closes the request channel, checks the response and releases the connection, in
 * that order. Closing the output first completes the request, so the response code can be read.
 */
package kd.bos.olap.tools

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.WritableByteChannel
import kd.bos.olapServer2.dataSources.ExceptionInfo
import org.slf4j.LoggerFactory

class HttpTools {
    companion object {
        private val logger = LoggerFactory.getLogger(
            javaClass
        )

        fun transportRecoveryFile(ipAddress: String, token: String, cubeNameNew: String, inputFile: File) {
            val conn = URL("http://$ipAddress/bos-olap-webserver/services/dbmanage/transportFile").openConnection() as HttpURLConnection
            var outputChannel: WritableByteChannel? = null
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.useCaches = false
                conn.setRequestProperty("Content-Type", "application/octet-stream")
                conn.setRequestProperty("Accept-Encoding", "gzip,deflate")
                conn.setRequestProperty("ClientVersion", "2")
                conn.setRequestProperty("cubeName", cubeNameNew)
                conn.setRequestProperty("fileName", inputFile.name)
                conn.setRequestProperty("Authorization", token)
                // Fixed-length streaming sends the body without buffering it in memory, so the
                // bytes written must add up to exactly the file length.
                conn.setFixedLengthStreamingMode(inputFile.length())
                val channel = Channels.newChannel(conn.outputStream)
                outputChannel = channel
                Channels.newChannel(FileInputStream(inputFile)).use { inputChannel ->
                    val buffer = ByteBuffer.allocate(4096)
                    // read returns -1 at end of file. flip exposes the bytes just read for
                    // writing, and clear readies the buffer for the next read.
                    while (inputChannel.read(buffer) >= 0) {
                        buffer.flip()
                        channel.write(buffer)
                        buffer.clear()
                    }
                }
            } catch (t: Throwable) {
                // Wraps any failure but keeps only the original message text, not the cause.
                throw RuntimeException("transport recovery file[$cubeNameNew] to[$ipAddress] error:" + t.message)
            } finally {
                outputChannel?.close()
                validateResult(conn)
                safeClose(conn)
            }
        }

        /**
         * 验证返回结果
         *
         * 如果返回的状态码不是 200，则意味着远程调用异常。
         * 这个函数会把错误的内容打印并抛出。
         *
         * @param conn
         * HttpURLConnection
         */
        private fun validateResult(conn: HttpURLConnection) {
            if (conn.responseCode != 200) {
                // 读取错误
                val strBuilder = StringBuilder()
                // The error body is joined line by line with the platform separator, with no
                // separator before the first line.
                BufferedReader(InputStreamReader(conn.errorStream, "utf-8")).use { reader ->
                    val lineSeperator: String = System.lineSeparator()
                    var line: String? = null
                    while (reader.readLine().also { line = it } != null) {
                        if (strBuilder.length > 0) {
                            strBuilder.append(lineSeperator)
                        }

                        strBuilder.append(line)
                    }
                }
                // A 500 body is parsed as JSON into ExceptionInfo, and its message is logged and
                // rethrown. Any other status throws the raw body text.
                if (conn.responseCode == 500) {
                    val exInfo: ExceptionInfo =
                        JsonHelper.mapper.readValue(strBuilder.toString(), ExceptionInfo::class.java)
                    logger.error(exInfo.errorMsg, exInfo.stackTrace)
                    throw RuntimeException(exInfo.errorMsg)
                } else {
                    throw RuntimeException(strBuilder.toString())
                }
            }
        }

        /**
         * 安全关闭远程调用的连接.
         *
         *
         * 返回状态码为 200 时先关闭输入流，然后断开连接。
         *
         * @param conn
         * HttpURLConnection
         */
        private fun safeClose(conn: HttpURLConnection?) {
            if (conn != null) {
                // The response stream is fetched and closed only on a 200 reply. The connection is
                // disconnected in either case.
                if (conn.responseCode == 200) {
                    val inputStream = conn.inputStream
                    if (inputStream != null) {
                        inputStream.close()
                    }
                }
                conn.disconnect()
            }
        }
    }
}
