/*
 * Streams an XML document with the pull parser and returns one XMLEntry for each element directly
 * under the first ChirpePhotoBooth element, with its trimmed text and its attributes. parse skips
 * everything until that root and records the depth of its children. For each start tag at that
 * depth, it copies the attributes before calling readText, which consumes the element up to its
 * end tag.
 */
package com.brimevik.base.utils;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the settings of the licence document (the children of ChirpePhotoBooth) with the pull
 * parser.
 */
public class XmlParser {
    private static final String ROOT = "ChirpePhotoBooth";

    public List<XMLEntry> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        List<XMLEntry> entries = new ArrayList<XMLEntry>();
        // -1 until the root is seen; afterwards it is the children's depth, e.g. a root at depth 1
        // gives 2.
        int depth = -1;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (depth < 0 && ROOT.equals(parser.getName())) {
                depth = parser.getDepth() + 1;
            } else if (parser.getDepth() == depth) {
                String name = parser.getName();
                // Attributes can only be read while the parser sits on the start tag, and readText
                // moves it past.
                List<String[]> attributes = new ArrayList<String[]>();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    attributes.add(new String[] {parser.getAttributeName(i), parser.getAttributeValue(i)});
                }
                XMLEntry entry = new XMLEntry(name, readText(parser));
                for (String[] attribute : attributes) {
                    entry.getAttributes().put(attribute[0], attribute[1]);
                }
                entries.add(entry);
            }
        }
        return entries;
    }

    /** The element's text, its children's included; leaves the parser on its end tag. */
    private String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        // Starts at 1 for the open element. Nested start tags raise it and end tags lower it, so
        // the loop stops on this element's own end tag. For <a>x<b>y</b></a> the result is "xy".
        int level = 1;
        while (level > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                level++;
            } else if (event == XmlPullParser.END_TAG) {
                level--;
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        // Trimming drops indentation whitespace around the text.
        return text.toString().trim();
    }
}
