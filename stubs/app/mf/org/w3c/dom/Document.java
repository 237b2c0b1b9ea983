package mf.org.w3c.dom;

/** Stand-in for xerces-for-android's mf.org.w3c.dom.Document: the called members only (see Node). */
public interface Document extends Node {
    Element getDocumentElement();
}
