/*
 * A folder item with a default constructor and a copy constructor.
 */
package bririlin.schuecalmobileapp.model;

import java.io.Serializable;

public class Folder extends BaseItem  implements Serializable {
    public Folder() {
        super();
        type = TYPE_FOLDER;

    }

    /**
     * Copies only name, href, id and type; parent, contacts and flags keep the BaseItem defaults.
     */
    public Folder(Folder item) {
        super();
        this.name = item.name;
        this.href = item.href;
        this.id = item.id;
        this.type = item.type;

    }
}
