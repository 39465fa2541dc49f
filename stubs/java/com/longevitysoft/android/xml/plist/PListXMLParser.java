package com.longevitysoft.android.xml.plist;

// Stand-in for android-plist-parser (com.longevitysoft.android.xml.plist, not served by any registry),
// written from the project's calls: a small parser of Apple property-list XML (dict, array, key,
// string, integer, real, true, false, date, data) into PListObject trees.
// The parser: initParser() makes the platform's SAX parser, setHandler() gives it the
// PListXMLHandler that collects the tree, parse() reads a document from a string or a stream.

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class PListXMLParser {

    private SAXParser parser;
    private DefaultHandler handler;

    public void initParser() {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            parser = factory.newSAXParser();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setHandler(DefaultHandler handler) {
        this.handler = handler;
    }

    public DefaultHandler getHandler() {
        return handler;
    }

    public void parse(String xml) throws IOException, SAXException {
        if (xml == null) {
            throw new IllegalArgumentException("nothing to parse");
        }
        parse(new InputSource(new StringReader(xml)));
    }

    public void parse(InputStream is) throws IOException, SAXException {
        if (is == null) {
            throw new IllegalArgumentException("nothing to parse");
        }
        parse(new InputSource(is));
    }

    private void parse(InputSource source) throws IOException, SAXException {
        if (parser == null) {
            initParser();
        }
        if (handler == null) {
            throw new IllegalStateException("no handler set");
        }
        parser.parse(source, handler);
    }
}
