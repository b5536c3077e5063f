/*
 * Full contents of a project: payment conditions with a paymentConditionsTarget int, files,
 * actions, items, document sets, several dates, editor and author names with hrefs, and a state.
 */
package bririlin.schuecalmobileapp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class ProjectContent extends BaseItem  implements Serializable {
    public ArrayList<PaymentCondition> paymentConditions;
    public int paymentConditionsTarget;

    public ArrayList<File> files;
    public ArrayList<Action> actions;
    public ArrayList<Item> items;
    public ArrayList<File> documentsets;
    public Date deliveryDate, lastChangeDate, createdDate;
    public Date issueDate;
    public String lastEditorName, lastEditorHref, authorName,authorHref;
    public String state;


    /**
     * Starts all five lists empty; type is not set here, so it stays -1 from BaseItem.
     */
    public ProjectContent() {
        super();
        paymentConditions = new ArrayList<>();
        files = new ArrayList<>();
        actions = new ArrayList<>();
        items = new ArrayList<>();
        documentsets = new ArrayList<>();
    }
}
