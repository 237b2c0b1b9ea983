package mf.org.w3c.dom;

/** Stand-in for xerces-for-android's mf.org.w3c.dom.Element: the called members only (see Node). */
public interface Element extends Node {
    NodeList getElementsByTagName(String name);
}
