/*
 * Colors and surfaces of a coating, with separate outer, inner and middle values; all fields start
 * null.
 */
package bririlin.schuecalmobileapp.model;

import java.io.Serializable;

public class Coating implements Serializable {
    public String color;

    public String outerColor;
    public String outerSurface;

    public String innerColor;
    public String innerSurface;

    public String surface;
    public String middleSurface;


}
