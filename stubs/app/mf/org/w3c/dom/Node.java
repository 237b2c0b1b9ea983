package mf.org.w3c.dom;

/**
 * Stand-in for xerces-for-android's mf.org.w3c.dom.Node (the library is served by no registry here).
 * Only the members the app calls; DomNode hands each of them on to the JDK's org.w3c.dom.
 */
public interface Node {
    NodeList getChildNodes();

    Node getFirstChild();

    String getNodeName();

    String getNodeValue();

    String getTextContent();
}
