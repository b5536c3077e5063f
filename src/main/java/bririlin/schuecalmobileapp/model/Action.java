/*
 * Holds one action as a title and an href; the constructor takes href first, then title.
 */
package bririlin.schuecalmobileapp.model;

import java.io.Serializable;

public class Action implements Serializable{
    public String title;
    public String href;

    public Action(String href, String title) {
        this.title = title;
        this.href = href;
    }
}
