/*
 * Holds one traced cube command (cube, start time, elapsed time, result text and a length-capped
 * command) and renders it as JSON through toString, the text sent to listeners.
 */
package kd.bos.olap.logTrace

import kd.bos.olap.tools.JsonHelper

data class CommandLog(
    val cubeName: String,
    val startDate: String,
    var spendTime: Float,
    var returnStr: String?
) {
    companion object {
        private const val Message_Max_Size = 1024 * 10
    }

    // Oversized commands keep their head and last 32 characters, joined by " ... "
    var commandStr = ""
        set(value) {
            field = if (value.length > Message_Max_Size) {
                buildString(Message_Max_Size + 37) {
                    // With the cap at 10240, a 20000-character command keeps its first 10208
                    // characters, giving 10245 characters in all.
                    append(value.substring(0, Message_Max_Size - 32))
                    append(" ... ")
                    append(value.substring(value.length - 32))
                }
            } else
                value
        }

    override fun toString(): String {
        return JsonHelper.mapper.writeValueAsString(this);
    }
}
