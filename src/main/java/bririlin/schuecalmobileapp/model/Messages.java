/*
 * Three lists of message strings, for calculation, u-value and element; the constructor starts
 * each one empty so none is null.
 */
package bririlin.schuecalmobileapp.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Messages implements Serializable {

    public ArrayList<String> calculationmsgs;
    public ArrayList<String> uvaluemsgs;
    public ArrayList<String> elementmsgs;

    public Messages() {
        super();
        calculationmsgs = new ArrayList<>();
        uvaluemsgs = new ArrayList<>();
        elementmsgs = new ArrayList<>();
    }
}
