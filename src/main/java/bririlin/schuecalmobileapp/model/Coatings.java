/*
 * Groups coatings by material; only an aluminium coating is held.
 */
package bririlin.schuecalmobileapp.model;

import java.io.Serializable;

public class Coatings implements Serializable {
    public Coating aluminium;
}
