package secrets

import java.io.StringReader
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Reads the top-level dict of an XML property list. Strings, booleans, integers and arrays of
 * strings are read; a value of any other type is skipped ([parseValue] returns null).
 */
internal object PlistParser {

    /**
     * The key/value pairs a plist's top-level dict carries. Arrays of strings become
     * [ManagedValue.TextList]; an array of anything else is skipped.
     *
     * Fails if the root element isn't `plist`. A plist without a dict gives an empty map.
     */
    fun parse(text: String): Map<String, ManagedValue> {
        val root = newDocumentBuilder().parse(InputSource(StringReader(text))).documentElement
        require(root.tagName == "plist") { "not a property list" }

        // Only the first dict under the root is read; any later dict is ignored.
        val dict = root.childElements().firstOrNull { it.tagName == "dict" } ?: return emptyMap()
        val children = dict.childElements()
        // Keeps document order; a repeated key takes the later value but keeps its first position.
        val result = LinkedHashMap<String, ManagedValue>()
        var i = 0
        // Needs at least two elements left, so a key in last place, with no value after it, is
        // dropped.
        while (i < children.size - 1) {
            val key = children[i]
            i++
            if (key.tagName != "key") continue
            // The element after a key is its value; it is consumed even when skipped.
            val value = parseValue(children[i])
            i++
            if (value != null) result[key.textContent.trim()] = value
        }
        return result
    }

    private fun parseValue(element: Element): ManagedValue? {
        return when (element.tagName) {
            "string" -> ManagedValue.Text(element.textContent)
            "true" -> ManagedValue.Bool(true)
            "false" -> ManagedValue.Bool(false)
            "integer" -> element.textContent.trim().toLongOrNull()?.let { ManagedValue.Number(it) }
            "array" -> {
                val items = element.childElements()
                // An empty array passes this check and gives an empty list.
                if (items.all { it.tagName == "string" }) {
                    // String items keep their whitespace as written; only keys and integers are
                    // trimmed.
                    ManagedValue.TextList(items.map { it.textContent })
                } else {
                    null
                }
            }
            else -> null
        }
    }

    /**
     * Text and comment nodes, such as whitespace between tags, are left out, so key and value
     * pairs sit at adjacent indices.
     */
    private fun Element.childElements(): List<Element> =
        childNodes.let { nodes -> (0 until nodes.length).mapNotNull { nodes.item(it) as? Element } }

    /**
     * External DTDs and external entities are not loaded, and entity references are not expanded.
     */
    private fun newDocumentBuilder(): DocumentBuilder {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isExpandEntityReferences = false
        factory.isXIncludeAware = false
        // Each setFeature call throws if the parser in use doesn't recognize that feature name.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
        return factory.newDocumentBuilder()
    }
}
