/*
 * Keeps a stack of open dict and array frames while SAX events arrive. Each start tag clears the
 * text buffer. Each end tag turns the buffered text into a value and attaches it to the frame on
 * top, and a value with no open frame becomes the root. A dict value needs a preceding key, which
 * it consumes. Unknown elements, stray keys and unparsable integers abort the parse with a
 * SAXException.
 */
package com.longevitysoft.android.xml.plist;

// Stand-in for android-plist-parser (com.longevitysoft.android.xml.plist, not served by any registry),
// written from the project's calls: a small parser of Apple property-list XML (dict, array, key,
// string, integer, real, true, false, date, data) into PListObject trees.
// The SAX handler: builds the tree while the parser reads the document; getPlist() gives the
// result (null before a document was read). The DOCTYPE's external DTD is never fetched.

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

public class PListXMLHandler extends DefaultHandler2 {

    /** an open dict or array, with the key read for the dict's next value */
    private static final class Frame {
        final PListObject container;
        String key;

        Frame(PListObject container) {
            this.container = container;
        }
    }

    private final Deque<Frame> stack = new ArrayDeque<Frame>();
    private final StringBuilder text = new StringBuilder();
    private PListObject root;
    private PList plist;

    public PList getPlist() {
        return plist;
    }

    @Override
    public void startDocument() {
        stack.clear();
        root = null;
        plist = null;
    }

    @Override
    public void endDocument() {
        plist = new PList(root);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = elementName(localName, qName);
        text.setLength(0);
        if ("dict".equals(name)) {
            stack.push(new Frame(new Dict()));
        } else if ("array".equals(name)) {
            stack.push(new Frame(new Array()));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String name = elementName(localName, qName);
        String value = text.toString();
        text.setLength(0);
        if ("plist".equals(name)) {
            return;
        }
        if ("key".equals(name)) {
            if (stack.isEmpty() || !(stack.peek().container instanceof Dict)) {
                throw new SAXException("key outside a dict");
            }
            stack.peek().key = value;
            return;
        }
        PListObject object;
        if ("dict".equals(name) || "array".equals(name)) {
            object = stack.pop().container;
        } else if ("string".equals(name)) {
            object = new com.longevitysoft.android.xml.plist.domain.String(value);
        } else if ("integer".equals(name)) {
            try {
                object = new com.longevitysoft.android.xml.plist.domain.Integer(Integer.valueOf(value.trim()));
            } catch (NumberFormatException e) {
                throw new SAXException("bad integer: " + value);
            }
        } else if ("true".equals(name)) {
            object = new PListObject(PListObjectType.TRUE);
        } else if ("false".equals(name)) {
            object = new PListObject(PListObjectType.FALSE);
        } else if ("real".equals(name)) {
            object = new PListObject(PListObjectType.REAL);
        } else if ("date".equals(name)) {
            object = new PListObject(PListObjectType.DATE);
        } else if ("data".equals(name)) {
            object = new PListObject(PListObjectType.DATA);
        } else {
            throw new SAXException("unknown plist element: " + name);
        }
        attach(object);
    }

    private void attach(PListObject object) throws SAXException {
        if (stack.isEmpty()) {
            root = object;
            return;
        }
        Frame parent = stack.peek();
        if (parent.container instanceof Dict) {
            if (parent.key == null) {
                throw new SAXException("dict value without a key");
            }
            ((Dict) parent.container).putConfig(parent.key, object);
            parent.key = null;
        } else {
            ((Array) parent.container).add(object);
        }
    }

    private static String elementName(String localName, String qName) {
        return localName == null || localName.length() == 0 ? qName : localName;
    }

    @Override
    public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }
}
