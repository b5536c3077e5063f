/*
 * An item with its files, document sets, a bitmap image, metadata, quantity and coatings. The
 * constructor fixes type to TYPE_ITEM and starts both lists empty, while quantity, metaData and
 * coatings stay null.
 */
package bririlin.schuecalmobileapp.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class Item  extends BaseItem implements Serializable {
    public ArrayList<File> files;
    public ArrayList<File> documentsets;
    public Bitmap bigImage;
    public ItemMetaData metaData;
    public Integer quantity;
    public boolean isLoadingMetaData;
    public Coatings coatings;
    public String system, projectID, uvalue;



    public Item() {
        super();
        files = new ArrayList<>();
        documentsets = new ArrayList<>();
        type = TYPE_ITEM;

    }
}
