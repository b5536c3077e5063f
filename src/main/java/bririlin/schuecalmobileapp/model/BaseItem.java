/*
 * Common base of the model's item types, holding name, href and id, a parent link, three named
 * contacts plus a list of further contacts, a description and flags for list display. Subclass
 * constructors call super() and then overwrite type.
 */
package bririlin.schuecalmobileapp.model;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class BaseItem implements Serializable {

      /**
       * Values a subclass writes into type; they are plain ints, not an enum.
       */
      final public static int TYPE_FOLDER = 0;
      final public static int TYPE_PROJECT = 1;
      final public static int TYPE_FILE = 2;
      final public static int TYPE_ITEM = 3;
      final public static int TYPE_TEMPLATE = 4;
      final public static int TYPE_SYSTEM = 5;
      final public static int TYPE_FIELD = 6;
      final public static int TYPE_DOCUMENT_SET = 7;
      final public static int TYPE_ARTICLE = 8;
      final public static int TYPE_CONTACT = 9;



    public String name = null;
    public String href = null;
    public String id = null;
    public String listSubTitle;
    /**
     * Stays -1 in any subclass whose constructor does not assign it, such as ProjectContent.
     */
    public int type = -1;
    public BaseItem parent;

    public boolean preloadedImage = false, preloadedMetaData = false;


    public Contact customerContact;
    public Contact projectContact;
    public Contact architectContact;

    public ArrayList<Contact> additionalContacts;


    public String description;

    public boolean isBackButton = false;
    public boolean isRootButton = false;

    public boolean isSearchViewItem = false;
}
