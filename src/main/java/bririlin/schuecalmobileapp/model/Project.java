/*
 * A project item whose constructor only fixes type to TYPE_PROJECT.
 */
package bririlin.schuecalmobileapp.model;

import java.io.Serializable;

public class Project extends BaseItem  implements Serializable {


    public Project() {
        super();
        type = TYPE_PROJECT;
    }


}
