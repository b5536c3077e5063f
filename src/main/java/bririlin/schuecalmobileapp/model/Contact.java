/*
 * A contact's identity, name parts, company, email, phone and postal address; with no constructor,
 * every field, address included, starts null.
 */
package bririlin.schuecalmobileapp.model;

import java.io.Serializable;

public class Contact implements Serializable {
    public String id;
    public String href;
    public String name;
    public String company;
    public String email;
    public String phone;
    public String customerId;
    public String type;
    public String salutation;
    public String contactperson;
    public String title;
    public String firstname;
    public String lastname;
    public Address address;

}
