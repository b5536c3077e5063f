/*
 * An article item that fixes type to TYPE_ARTICLE and starts quantity at zero rather than null.
 */
package bririlin.schuecalmobileapp.model;

import java.io.Serializable;

public class Article  extends BaseItem implements Serializable {

    public Integer quantity;

    public Article() {
        super();
        type = TYPE_ARTICLE;
        quantity = 0;
    }
}
