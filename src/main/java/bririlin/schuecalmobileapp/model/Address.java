/*
 * Postal address of a contact; the constructor sets every field to an empty string, so none starts
 * null.
 */
package bririlin.schuecalmobileapp.model;

import java.io.Serializable;

public class Address implements Serializable {
    public String city;
    public String country;
    public String postalcode;
    public String region;
    public String streetNr;


    public Address() {
        city = "";
        country = "";
        postalcode = "";
        region = "";
        streetNr = "";
    }

}
