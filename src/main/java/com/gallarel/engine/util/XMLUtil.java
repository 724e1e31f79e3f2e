/*
 * Reads values from DOM trees. getXMLValues flattens an element and its descendants into one table
 * keyed by attribute and tag names. getXMLElement does a depth-first search for the first element
 * matching a tag.
 */
package com.gallarel.engine.util;

import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XMLUtil {

    public String getNodeData(Node n) {
        // Precondition: the first child exists and is a Text node, otherwise this throws.
        Text txt = (Text) n.getFirstChild();
        return txt.getData();
    }

    public void getXMLValues(Element e, Hashtable h) {
        if (!e.hasChildNodes())
            return;

        NamedNodeMap nnm = e.getAttributes();
        for (int i = 0; i < nnm.getLength(); i++) {
            Node m = nnm.item(i);
            h.put(m.getNodeName(), m.getNodeValue());
        }

        // Each Text child writes its trimmed data under the parent's tag, so the last one wins: in
        // <a><b>x</b> </a> the key "a" ends as "". Any other child is cast to Element, so a
        // comment node throws. A name met again overwrites the earlier value.
        Node n = e.getFirstChild();
        while (n != null) {
            if (n instanceof Text) {
                h.put(e.getTagName(), ((Text) n).getData().trim());
            } else {
                Element elm = (Element) n;
                getXMLValues(elm, h);
            }
            n = n.getNextSibling();
        }
    }

    /**
     * A matching tag counts only if it has children. An element with a non-empty attribute named
     * tag also matches, since getAttribute gives "" when the attribute is absent.
     */
    public Element getXMLElement(String tag, Element elmParent) {
        // if element tag is what we want, return this element
        if (elmParent.getTagName().equals(tag)) {
            if (elmParent.hasChildNodes())
                return elmParent;
            return null;
        }
        // if element has tag as attribute... return this element
        if (!elmParent.getAttribute(tag).equals(""))
            return elmParent;

        // find this element in children in a recursive way
        if (!elmParent.hasChildNodes())
            return null;

        Node nd = elmParent.getFirstChild();
        while (nd != null) {
            Element elm = null;
            if (nd instanceof Element)
                elm = getXMLElement(tag, (Element) nd);
            if (elm != null)
                return elm;
            nd = nd.getNextSibling();
        }
        return null;
    }
}
