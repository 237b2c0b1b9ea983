package mf.org.w3c.dom;

/** Stand-in for xerces-for-android's mf.org.w3c.dom.NodeList: the called members only (see Node). */
public interface NodeList {
    Node item(int index);

    int getLength();
}
