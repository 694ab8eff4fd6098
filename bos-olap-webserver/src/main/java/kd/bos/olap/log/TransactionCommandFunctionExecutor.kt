/*
 * Exposes the plugin function queryTransactionCommandInfo, which takes a JSON array of transaction
 * ids and returns the matching commands from OlapTransactionLogPlugin as a JSON string array.
 * execute requires a cube context and parses the ids. It then asks the plugin to read those
 * commands for that cube and stores the serialized array under the commands key. getFunctionInfo
 * declares that same parameter and result.
 */
package kd.bos.olap.log

import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.function.FunctionInfo
import kd.bos.olapServer2.function.PluginFunctionExecutor
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

class TransactionCommandFunctionExecutor : PluginFunctionExecutor() {
    //region OverrideProperties
    override val name: String
        get() = "queryTransactionCommandInfo"

    override val description: String
        get() = Res.transactionCommandFunctionExecutorDescription
    //endregion

    //region Methods
    override fun execute(
            olapContext: OlapWorkspacePluginContext,
            cubeContext: CubeWorkspacePluginContext?,
            parameters: ImmutablePropertyBag
    ): ImmutablePropertyBag {
        val result = PropertyBag()
        // If the log plugin is not registered, the result bag stays empty instead of raising an
        // error, though a missing cube name still throws.
        val plugin = olapContext.plugins.tryGet(OlapTransactionLogPlugin.pluginKey) as OlapTransactionLogPlugin?
        val cubeName = cubeContext?.cubeName
                ?: throw Res.getNullPointerException(Res.cubeNameEmptyException)

        if(plugin != null) {
            this.setCommands(
                    result,
                    plugin.readCommand(cubeName, getIds(parameters))
            )
        }
        return result
    }

    private fun getIds(parameters: ImmutablePropertyBag): Array<Long> {
        // The ids arrive as JSON text, so "[3,7]" parses to arrayOf(3L, 7L); an empty string and
        // unparsable text raise different Res exceptions, and the parse cause is dropped.
        val ids = parameters[param_ids] as String
        if(ids.isEmpty()){
            throw Res.getNullPointerException(Res.transactionCommandIdsNullException)
        }
        return try {
            JsonHelper.mapper.readValue(ids,Array<Long>::class.java)
        } catch (e: Exception) {
            throw Res.getRuntimeException(Res.transactionCommandIdsFormatException)
        }
    }

    private fun setCommands(bag: PropertyBag, commands: Array<String>){
        // Commands are returned as one JSON string such as ["a","b"], matching the json type
        // declared for the result.
        val s = JsonHelper.mapper.writeValueAsString(commands)
        bag[result_key] = s
    }

    override fun getFunctionInfo(): FunctionInfo {
        return FunctionInfo(name, description,false)
                .addParameter(FunctionInfo.ParameterItem(
                        param_ids,
                        Res.transactionCommandIdsParam_1,
                        "string",true,true)
                )
                .addResult(FunctionInfo.ResultItem(result_key, null, "json"))
    }
    //endregion

    //region Companion
    companion object {
        /**
         * Shared by getIds, setCommands and getFunctionInfo, so the declared parameter and result
         * names match what execute reads and writes.
         */
        private const val param_ids: String = "transactionIds"
        private const val result_key: String = "commands"
    }
    //endregion
}
