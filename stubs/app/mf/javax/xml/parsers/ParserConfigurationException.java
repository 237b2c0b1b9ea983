package mf.javax.xml.parsers;

/** Stand-in for xerces-for-android's mf.javax.xml.parsers.ParserConfigurationException. */
public class ParserConfigurationException extends Exception {
    /**
     * Only the message constructor exists here; the library class also has a no-argument one.
     */
    public ParserConfigurationException(String message) {
        super(message);
    }
}
