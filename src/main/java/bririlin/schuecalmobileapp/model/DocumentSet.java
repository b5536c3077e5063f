package bririlin.schuecalmobileapp.model;

import java.util.ArrayList;

/**
 * Serializable through BaseItem. type is fixed to TYPE_DOCUMENT_SET; docs starts empty, and the
 * four document references start null.
 */
public class DocumentSet extends BaseItem {
    public ArrayList<File> docs;

    public BaseItem offer, confirm, invoice;
    public BaseItem delivery;

    public DocumentSet() {
        super();
        type = TYPE_DOCUMENT_SET;
        docs = new ArrayList<>();
    }
}
