/*
 * Parses command-line arguments into a name-to-value map, taking an optional bare first value as
 * the port and then -name:value or /name:value options. getArg prefers a parsed value over the
 * built-in default.
 */
package kd.bos.olap.server

import java.util.HashMap

class CommandLineParser(args : Array<String>) {
    /**
     * Holds the accepted option names; a name missing here is rejected even if well formed.
     */
    private val defaultArg = object : HashMap<String,String>(){
        init {
            put("port","8080")
        }
    }
    private val argMap = HashMap<String,String>()
    init {
        var index = 0
        // a leading argument without '-' or '/' prefix is taken as the port
        if(args.isNotEmpty() && args[index].isNotEmpty() && args[index][0]!='-' && args[index][0]!='/'){
              argMap["port"]=args[0]
            index++
        }
        while (index < args.size){
            val arg = args[index]
            if(!arg.startsWith('-') && !arg.startsWith('/'))
                throw UnsupportedOperationException(java.lang.String.format("Parameter %s is wrong, the correct parameter format is -XXX:XXX or /XXX:XXX",arg))
            val splitIndex = arg.indexOf(":")
            // Rejects a missing colon, an empty name such as "-:x" (colon at index 1), an empty
            // value such as "-port:", and any second colon.
            if(splitIndex==-1||splitIndex==1||(splitIndex+1)==arg.length||arg.indexOf(":",splitIndex+1)!=-1)
                throw UnsupportedOperationException(java.lang.String.format("Parameter %s is wrong, the correct parameter format is -XXX:XXX or /XXX:XXX",arg))
            val split = arg.substring(1).split(':')
            if(!defaultArg.containsKey(split[0]))
                throw UnsupportedOperationException(java.lang.String.format("Parameter %s is wrong, no parameter named %s",arg,split[0]))
            else if(argMap.containsKey(split[0]))
                throw UnsupportedOperationException(java.lang.String.format("Multiple arguments named %s are not allowed on the command line",split[0]))
            argMap[split[0]] = split[1]
            index++
        }
    }

    public fun getArg(argKey: String): String? {
        // A key in neither map yields null.
        return argMap.getOrDefault(argKey,defaultArg[argKey])
    }
}
