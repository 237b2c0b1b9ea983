package mf.org.w3c.dom;

/**
 * Part of the xerces-for-android stand-in: wraps a node of the JDK's org.w3c.dom and hands every call on to it.
 * An element is wrapped as an Element and a document as a Document, so the app's casts behave as with the
 * library (a text node cast to Element fails as it does there).
 */
public class DomNode implements Node {
    final org.w3c.dom.Node node;

    DomNode(org.w3c.dom.Node node) {
        this.node = node;
    }

    public static Node wrap(org.w3c.dom.Node node) {
        if (node instanceof org.w3c.dom.Element) {
            return new DomElement((org.w3c.dom.Element) node);
        }
        if (node instanceof org.w3c.dom.Document) {
            return new DomDocument((org.w3c.dom.Document) node);
        }
        return node == null ? null : new DomNode(node);
    }

    static NodeList wrap(org.w3c.dom.NodeList list) {
        return list == null ? null : new NodeList() {
            @Override
            public Node item(int index) {
                return wrap(list.item(index));
            }

            @Override
            public int getLength() {
                return list.getLength();
            }
        };
    }

    @Override
    public NodeList getChildNodes() {
        return wrap(node.getChildNodes());
    }

    @Override
    public Node getFirstChild() {
        return wrap(node.getFirstChild());
    }

    @Override
    public String getNodeName() {
        return node.getNodeName();
    }

    @Override
    public String getNodeValue() {
        return node.getNodeValue();
    }

    @Override
    public String getTextContent() {
        return node.getTextContent();
    }

    static class DomElement extends DomNode implements Element {
        DomElement(org.w3c.dom.Element element) {
            super(element);
        }

        @Override
        public NodeList getElementsByTagName(String name) {
            return wrap(((org.w3c.dom.Element) node).getElementsByTagName(name));
        }
    }

    static class DomDocument extends DomNode implements Document {
        DomDocument(org.w3c.dom.Document document) {
            super(document);
        }

        @Override
        public Element getDocumentElement() {
            return (Element) wrap(((org.w3c.dom.Document) node).getDocumentElement());
        }
    }
}
