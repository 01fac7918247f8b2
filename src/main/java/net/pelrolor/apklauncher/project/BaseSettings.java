/*
 * Static helpers that subclasses use to read values out of DOM nodes; each helper tolerates an
 * absent node by returning a default.
 */
package net.pelrolor.apklauncher.project;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BaseSettings {
    /**
     * Returns the first direct child whose node name equals name ignoring case, or null; only one
     * level is searched.
     */
    protected static Node getChildNode(Node parent, String name) {
        NodeList childNodes = parent.getChildNodes();

        for (int i = 0; i < childNodes.getLength(); ++i) {
            Node childNode = childNodes.item(i);

            if (childNode.getNodeName().equalsIgnoreCase(name))
                return childNode;
        }

        return null;
    }

    /**
     * Null, or any text other than 1, true, yes or da, gives false; the text is lowercased but not
     * trimmed before comparing.
     */
    protected static boolean getBoolean(Node node) {
        if (node == null)
            return false;

        switch (node.getTextContent().toLowerCase()) {
            case "1":
            case "true":
            case "yes":
            case "da":
                return true;

            default:
                return false;
        }
    }

    /**
     * Returns fallbackValue for a null node or for text that does not parse as a base-10 int; for
     * example " 5" with a leading space gives the fallback.
     */
    protected static int getInt(Node node, int fallbackValue) {
        if (node == null)
            return fallbackValue;

        try {
            return Integer.parseInt(node.getTextContent().toLowerCase());
        } catch (NumberFormatException ex) {
            return fallbackValue;
        }
    }

    /**
     * Collects the text of direct element children named itemNodeName, ignoring case; a null
     * parent gives an empty list.
     */
    protected static List<String> getStringArray(Node parent, String itemNodeName) {
        List<String> result = new ArrayList<>();

        if (parent == null)
            return result;

        for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
            Node node = parent.getChildNodes().item(i);

            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;

            String nodeName = node.getNodeName();

            if (nodeName.equalsIgnoreCase(itemNodeName))
                result.add(node.getTextContent());
        }

        return result;
    }
}
