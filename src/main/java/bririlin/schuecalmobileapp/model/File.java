/*
 * A file item with encoding and content type; the constructor fixes type to TYPE_FILE.
 */
package bririlin.schuecalmobileapp.model;

import java.io.Serializable;

public class File  extends BaseItem implements Serializable {
    public String encoding;
    public String contentType;

    public File() {
        super();
        type = TYPE_FILE;
    }
}
