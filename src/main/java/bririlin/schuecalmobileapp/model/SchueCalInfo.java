/*
 * Build number, service pack, version, user name and country; all start null.
 */
package bririlin.schuecalmobileapp.model;

import java.io.Serializable;

public class SchueCalInfo implements Serializable {
    public Integer buildNr;
    public Integer servicePack;
    public String version, userName, country;
}
