/*
 * Detailed data of one item: texts, change info, gap sizes, dimensions, counts, coatings,
 * messages, and lists of actions, fields, files, document sets and additional articles.
 */
package bririlin.schuecalmobileapp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class ItemMetaData implements Serializable {
    public String shorttext, longtext, name, lastChangedBy, costingsCalculated, costingsFixedPrice, description, uvalue;
    public Date lastChanged;
    public Double gapbottom, gapholeheight, gapholewidth, gapside, gaptop;
    public BaseItem template;
    public Coatings coatings;
    public BaseItem system;
    public Messages messages;
    public int count, height,width, messagecount, securityClass, typeOfHandling;
    public ArrayList<Action> actions;
    public ArrayList<BaseItem> fields;
    public ArrayList<File> files;
    public ArrayList<File> documentsets;
    public ArrayList<Article> additionalMaterials;


    /**
     * All five lists start empty so entries can be added at once; object fields stay null and
     * numbers zero until assigned.
     */
    public ItemMetaData() {
        super();
        actions = new ArrayList<>();
        fields = new ArrayList<>();
        files = new ArrayList<>();
        documentsets = new ArrayList<>();
        additionalMaterials = new ArrayList<>();
    }
}
