/*
 * Reads and edits context-param entries of an XML file on disk, where each entry holds a
 * param-name and a param-value. Every public method parses the file afresh through
 * getConfigDocument and walks the entries lazily through getConfigNodes. The methods that change
 * the file write the whole document back through save, and only after a change. Names and values
 * are trimmed when read, and no state is kept between calls.
 */
package kd.bos.olap.tools

import java.util.AbstractMap
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

class XmlTool {
    companion object {
        private const val param_tag = "context-param"
        private const val param_name_tag = "param-name"
        private const val param_value_tag = "param-value"

        /**
         * Holds the context-param element with its single name and value nodes, so callers can
         * remove the whole entry or edit the value in place.
         */
        internal class ConfigNode(val paramNode: Node, val nameNode: Node, val valueNode: Node)

        private fun getConfigDocument(path: String): Document {
            // 创建xml解析对象
            // 1.创建工厂
            val dbf = DocumentBuilderFactory.newInstance().apply {
                // Entity references stay as nodes, and external entities and external DTDs are not
                // fetched while parsing.
                isExpandEntityReferences = false
                // 禁止加载外部实体
                setFeature("http://xml.org/sax/features/external-general-entities", false)
                setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            }
            // 2.获取解析器
            val builder = dbf.newDocumentBuilder()
            // 3.解析
            val document = builder.parse("file:///$path")
            return document
        }

        /*
            返回的都是<context-param></context-param>节点
         */
        internal fun Document.getConfigNodes(): Iterator<ConfigNode> {
            // 4.获取根标签
            val webapp = documentElement
            // getElementsByTagName matches descendants at any depth, not only direct children of
            // the root, and lists them in document order.
            val params = webapp.getElementsByTagName(param_tag)
            // The iterator is lazy, so entries are checked only as the caller advances, and a
            // caller that breaks early leaves the rest unexamined.
            return iterator {
                for (i in 0 until params.length) {
                    val param = params.item(i)
                    if (param.nodeType == Node.ELEMENT_NODE) {
                        // 如果参数需要判断nodeType类型，最好更精确地匹配到ElementImpl类型
                        val param = param as? Element ?:
                                    continue

                        // 只对一个配置项进行取值，有多个param-name的配置项被视为非法的
                        val paramName = param.getElementsByTagName(param_name_tag)
                        // The count includes nested descendants, so an entry with zero or two
                        // param-name elements is skipped instead of yielding a guessed value.
                        if(paramName.length != 1) continue
                        val paramValue = param.getElementsByTagName(param_value_tag)
                        if(paramValue.length != 1) continue

                        yield(ConfigNode(param, paramName.item(0), paramValue.item(0)))
                    }
                }
            }
        }

        /**
         * Both name and value are trimmed, so <param-name> a </param-name> yields the key "a".
         */
        private fun Document.getConfigPairs(): Iterator<AbstractMap.SimpleImmutableEntry<String, String>> = iterator {
            for (n in getConfigNodes()) {
                val name  = n.nameNode.textContent.trim()
                yield(AbstractMap.SimpleImmutableEntry(name, n.valueNode.textContent.trim()))
            }
        }

        /**
         * Duplicate names collapse to the last one in document order: entries a=1 then a=2 give
         * {a=2}. A file with no valid entries gives an empty map.
         */
        fun getConfigPairs(path: String): Map<String, String> {
            val _map = HashMap<String, String>()
            val doc = getConfigDocument(path)

            for (entry in doc.getConfigPairs()) {
                _map[entry.key] = entry.value
            }

            return _map
        }

        /**
         * Returns the first match, so with a=1 before a=2 this gives "1" while getConfigPairs
         * gives "2". The key argument is not trimmed, so " a" never matches the stored name "a".
         */
        fun getInitParamByKey(path: String, key: String): String? {
            val doc = getConfigDocument(path)

            for (entry in doc.getConfigPairs()) {
                if (entry.key == key) {
                    return entry.value
                }
            }
            return null
        }

        /**
         * 添加一项配置，可能重复；
         * 例如，标签context-param，param-name:datacenterNumber, param-value:1
         */
        fun addContextParameterItem(xmlFilePath: String, key: String, value: String) {
            // 解析
            val doc = getConfigDocument(xmlFilePath)
            // 获取根标签
            val webApp: Element = doc.documentElement

            // 创建属性
            val newParam: Element = doc.createElement(param_tag)
            val paramName = doc.createElement(param_name_tag)
            paramName.textContent = key
            val paramValue = doc.createElement(param_value_tag)
            paramValue.textContent = value
            newParam.appendChild(paramName)
            newParam.appendChild(paramValue)
            // The entry is appended as the root's last child without checking for an existing
            // name. Adding a=5 when a=1 already exists leaves getInitParamByKey returning "1"
            // while getConfigPairs returns "5".
            webApp.appendChild(newParam)

            save(doc, xmlFilePath)
        }

        /**
         * 根据key查找配置，如果有多个符合条件，则删除第一个
         */
        fun findByKeyAndDeleteItem(xmlFilePath: String, key: String) {
            val doc = getConfigDocument(xmlFilePath)

            var findNode: Node? = null
            for (node in doc.getConfigNodes()) {
                val name = node.nameNode.textContent.trim()
                if (name == key) {
                    // 先去除前后空格，再比较
                    findNode = node.paramNode
                    break
                }
            }

            // The file is rewritten only when a match was found, so a missing key leaves it
            // untouched.
            if(findNode != null) {
                doc.documentElement.removeChild(findNode)
                save(doc, xmlFilePath)
            }
        }

        /**
         * 根据key查找配置，如果有多个符合条件，则修改第一个
         */
        fun findByKeyAndUpdateValue(xmlFilePath: String, key: String, value: String) {
            val doc = getConfigDocument(xmlFilePath)

            var findNode: Node? = null
            for (node in doc.getConfigNodes()) {
                val name = node.nameNode.textContent.trim()
                if (name == key) {
                    // 先去除前后空格，再比较
                    findNode = node.valueNode
                    break
                }
            }

            if(findNode != null) {
                // Setting textContent replaces every child of the value element with one text
                // node. The value is stored untrimmed, but readers trim it.
                findNode.textContent = value
                save(doc, xmlFilePath)
            }
        }

        /**
         * Overwrites the file at xmlFilePath with the serialized document, using the transformer's
         * default output settings because no output properties are set.
         */
        private fun save(document: Document, xmlFilePath: String) {
            // 创建transFactory
            val factory = TransformerFactory.newInstance().apply {
                setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "")
                setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "")
            }

            // 创建transformer
            val transformer = factory.newTransformer()

            // 把document对象转换为xml文档
            transformer.transform(DOMSource(document), StreamResult(xmlFilePath))
        }
    }
}
