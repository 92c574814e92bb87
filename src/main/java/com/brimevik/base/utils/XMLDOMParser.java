package com.brimevik.base.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads the licence document with the DOM parser.
 */
public class XMLDOMParser {

    /**
     * Parser setup and parse errors both surface as IOException, so callers handle one exception
     * type.
     */
    public Document getDocument(InputStream inputStream) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    /**
     * One entry for each element from first on among its siblings. The settings are the same
     * whether the document came from the assets or from the server.
     */
    public List<XMLEntry> getXMLEntries(Node first, boolean fromAssets) {
        List<XMLEntry> entries = new ArrayList<XMLEntry>();
        // Walks first and its following siblings only, never their children. A null first gives an
        // empty list.
        for (Node node = first; node != null; node = node.getNextSibling()) {
            // Text, comment and other non-element nodes between the settings are skipped.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            // getTextContent joins the text of all descendants, so a nested element's text becomes
            // part of this value.
            XMLEntry entry = new XMLEntry(node.getNodeName(), node.getTextContent().trim());
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                entry.getAttributes().put(attribute.getNodeName(), attribute.getNodeValue());
            }
            entries.add(entry);
        }
        return entries;
    }
}
