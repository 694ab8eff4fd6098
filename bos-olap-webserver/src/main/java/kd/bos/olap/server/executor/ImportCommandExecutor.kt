/*
 * Imports a CSV upload into the cube in batches. executeCore reads the header row and puts the
 * first measureSize columns into a SaveCommandInfoV2 as measures and the rest as dimensions. It
 * then wraps the record iterator in IteratorData. Each server.write call drains one batch from
 * that iterator. IteratorData stops reporting hasNext once a batch is full, and executeCore resets
 * its count to start the next batch.
 */
package kd.bos.olap.server.executor

import java.io.BufferedReader
import java.io.InputStreamReader
import java.math.BigDecimal

import javax.ws.rs.NotSupportedException

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.dataSources.ImportCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfoV2

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVRecord
import org.apache.commons.io.input.BOMInputStream

class ImportCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {
    /**
     * Turns each CSVRecord into an array in header order. Measure cells wrapped in double quotes
     * have the quotes stripped and keep their text; any other measure cell is parsed as a
     * BigDecimal. An unquoted non-numeric measure makes BigDecimal throw NumberFormatException.
     */
    class IteratorData(val records: Iterator<Any>, val headers: Array<String>, val measureSize:Int) :  Iterator<Array<Any?>>{
        private val batchCount:Int = 500000
        var count=0

        override fun hasNext(): Boolean {
            // A count of -1 marks a full batch and ends the current write, even while records
            // remain.
            return records.hasNext() && count != -1
        }

        override fun next(): Array<Any?> {
            val resultArray = arrayOfNulls<Any>(headers.size)
            val next = records.next()
            if (next is CSVRecord) {
                for(index in 0 until headers.size){
                    resultArray[index] = next.get(headers[index])
                    if(index<measureSize && resultArray[index] !=null){
                        if((resultArray[index] as String).startsWith("\"") && (resultArray[index] as String).endsWith("\"")){
                            resultArray[index] = (resultArray[index] as String).substring(1,(resultArray[index] as String).length-1)
                        }else{
                            resultArray[index] = BigDecimal(resultArray[index] as String)
                        }
                    }
                }
                count++
                if(count>0 && count%batchCount==0)    count=-1
                return resultArray
            } else {
                throw NotSupportedException("import data error,format not support.")
            }
        }
    }

    override fun getCommandStr(): String {
        return command.toString()
    }

    override fun getAction(): String {
        return "cube:write"
    }

    override fun getCmdName(): String {
        return "HttpImportCommandExecutor"
    }

    override val command: ImportCommandInfo?
        get() {
        return super.command as ImportCommandInfo?
    }

    override fun isSupportedCancel(): Boolean {
        return true
    }
    override fun isSupportProfile(): Boolean {
        return true
    }

    override fun executeCore(): String {
        //前measureSize列为度量，其余为维度
        val property = this.olapAgency.request.getProperty("measureSize","0")
        val measureSize = property.toInt()
        // toBoolean is true only for the text true, in any letter case.
        val disallowDynamicData = this.olapAgency.request.getProperty("disallowDynamicData").toBoolean()
        val disallowInvalidData = this.olapAgency.request.getProperty("disallowInvalidData").toBoolean()
        //csv 输入流
        val inputStream = BOMInputStream(this.olapAgency.request.inputStream)
        //原始的输入流，构建的读取对象，返回每一行的数组
        val br = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
        // The first line supplies the header names. An empty cell is read as null, so null measure
        // cells skip conversion.
        val format = CSVFormat.DEFAULT.withFirstRecordAsHeader().withNullString("")//空字符串读为null
        val records = format.parse(br)
        val saveCommandInfo = SaveCommandInfoV2()

        val headers = records.headerNames.toTypedArray()
        for (index in headers.indices){
            if(index<measureSize){
                saveCommandInfo.addMeasures(arrayOf(headers[index]))
            }else{
                saveCommandInfo.addDimensions(arrayOf(headers[index]))
            }

        }
        saveCommandInfo.disallowDynamicData = disallowDynamicData
        saveCommandInfo.disallowInvalidData = disallowInvalidData
        val dataValues = records.iterator()

        val iterator = IteratorData(dataValues,headers,measureSize)
        // A file with no data rows never calls write.
        while (iterator.hasNext()){
            //每次50w数据，走一次server写入
            server.write(saveCommandInfo, iterator, session)
            iterator.count = 0
        }
        return "true"
    }
}
