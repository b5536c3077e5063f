/*
 * A field item whose constructor only fixes type to TYPE_FIELD.
 */
package bririlin.schuecalmobileapp.model;

import java.io.Serializable;

public class Field extends BaseItem  implements Serializable {
    public Field() {
        super();
        type = TYPE_FIELD;
    }
}
