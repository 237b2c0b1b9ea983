/*
 * Parses with the JDK's parser and wraps the result in mf DOM nodes, not in Xerces' own.
 */
package mf.javax.xml.parsers;

import java.io.IOException;
import java.io.InputStream;
import mf.org.w3c.dom.Document;
import mf.org.w3c.dom.DomNode;
import org.xml.sax.SAXException;

/** Stand-in for xerces-for-android's mf.javax.xml.parsers.DocumentBuilder, handing on to the JDK's parser. */
public class DocumentBuilder {
    private final javax.xml.parsers.DocumentBuilder builder;

    DocumentBuilder(javax.xml.parsers.DocumentBuilder builder) {
        this.builder = builder;
    }

    public Document parse(InputStream is) throws SAXException, IOException {
        return (Document) DomNode.wrap(builder.parse(is));
    }
}
