/*
 * Holds a cube name and transaction type, bound by Jackson to those JSON property names.
 */
package kd.bos.olap.performanceStatistics

import com.fasterxml.jackson.annotation.JsonProperty

class TransactionItem(@JsonProperty("cubeName")val cubeName:String,@JsonProperty("transactionType") val transactionType:String){
}
