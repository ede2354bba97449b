package org.pentaho.di.core.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/** Stand-in for PDI's API: writes and reads the tags of step settings. */
public class XMLHandler {

	public static String addTagValue(String tag, String value) {
		if (value == null) {
			return "<" + tag + "/>\n";
		}
		String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		return "<" + tag + ">" + escaped + "</" + tag + ">\n";
	}

	public static String addTagValue(String tag, boolean value) {
		return addTagValue(tag, value ? "Y" : "N");
	}

	/** The child elements of a node that have the given tag. */
	public static List<Node> getNodes(Node node, String tag) {
		List<Node> nodes = new ArrayList<Node>();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (tag.equals(child.getNodeName())) {
				nodes.add(child);
			}
		}
		return nodes;
	}

	/** The text of the first child element with the given tag; null when it is absent or empty. */
	public static String getTagValue(Node node, String tag) {
		List<Node> nodes = getNodes(node, tag);
		if (nodes.isEmpty() || nodes.get(0).getTextContent().isEmpty()) {
			return null;
		}
		return nodes.get(0).getTextContent();
	}
}
