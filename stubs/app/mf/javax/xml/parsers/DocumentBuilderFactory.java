package mf.javax.xml.parsers;

/**
 * Stand-in for xerces-for-android's mf.javax.xml.parsers.DocumentBuilderFactory (served by no registry here):
 * the called members only, handed on to the JDK's javax.xml.parsers.
 */
public class DocumentBuilderFactory {
    private final javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();

    /**
     * Unlike the library, which looks up an implementation class, this always wraps a JDK factory.
     */
    public static DocumentBuilderFactory newInstance() {
        return new DocumentBuilderFactory();
    }

    public void setFeature(String name, boolean value) throws ParserConfigurationException {
        try {
            factory.setFeature(name, value);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new ParserConfigurationException(e.getMessage());
        }
    }

    public void setExpandEntityReferences(boolean expand) {
        factory.setExpandEntityReferences(expand);
    }

    public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        try {
            return new DocumentBuilder(factory.newDocumentBuilder());
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new ParserConfigurationException(e.getMessage());
        }
    }
}
