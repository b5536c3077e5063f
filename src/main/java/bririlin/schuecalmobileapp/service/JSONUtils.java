/*
 * Turns the web server's JSON responses into the app's model objects: folder and project lists,
 * project contents, item metadata, document sets, messages, license and server info, and file
 * details. Every parse method first reads the API version from SysUtils through the shared static
 * context. Version "2" reads plain keys such as "name" and "href", while older versions read keys
 * such as "#", "@href" and "@id" and often wrap a value in an object. Several legacy lists can
 * arrive either as an array or, for a single entry, as a bare object, so many readers try the
 * array first and fall back to the object in a catch block. The instance fields holding the
 * current key names are set by initObjectNamesForApiVersion, and some helpers read them without
 * setting them again, so those helpers must run after a method that has called it.
 */
package bririlin.schuecalmobileapp.service;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bririlin.schuecalmobileapp.model.Action;
import bririlin.schuecalmobileapp.model.Address;
import bririlin.schuecalmobileapp.model.Article;
import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.model.Coating;
import bririlin.schuecalmobileapp.model.Coatings;
import bririlin.schuecalmobileapp.model.Contact;
import bririlin.schuecalmobileapp.model.DocumentSet;
import bririlin.schuecalmobileapp.model.File;
import bririlin.schuecalmobileapp.model.Folder;
import bririlin.schuecalmobileapp.model.Item;
import bririlin.schuecalmobileapp.model.ItemMetaData;
import bririlin.schuecalmobileapp.model.LicenseInfo;
import bririlin.schuecalmobileapp.model.Messages;
import bririlin.schuecalmobileapp.model.PaymentCondition;
import bririlin.schuecalmobileapp.model.Project;
import bririlin.schuecalmobileapp.model.ProjectContent;
import bririlin.schuecalmobileapp.model.SchueCalInfo;
import bririlin.schuecalmobileapp.utils.LocalizationHandler;
import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * JSONUtils to parse the JSON-Response from the WebServer.
 * The JSON layout differs between API version 2 and older versions.
 */
public class JSONUtils {
    /**
     * Holder checked by getInstance; when it is null, getInstance hands out a freshly constructed
     * object.
     */
    private static JSONUtils instance;

    /**
     * Shared by every instance because it is static; each parse method passes it to
     * SysUtils.getApiVersion, and parseActionName passes it to LocalizationHandler, so the context
     * given to the latest getInstance call decides the layout for all instances.
     */
    private static Context context;
    public final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ";
    /**
     * Parses timestamps with a numeric zone offset: the trailing Z accepts an RFC 822 offset such
     * as "+0100". It is used for project dates, item lastchanged and file lastchanged.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * Date-only format used for the license dates; a string with a time part still parses, because
     * SimpleDateFormat.parse stops after the matched prefix.
     */
    private final SimpleDateFormat dateFormatShort = new SimpleDateFormat("yyyy-MM-dd");


    String name;
    String href;
    String description;
    String id;

    /**
     * The context is stored before the null check, so whichever object is returned, every instance
     * then reads the API version from the context passed most recently.
     */
    public static JSONUtils getInstance(Context context) {
        JSONUtils.context = context;
        if (instance == null) {
            return new JSONUtils();
        }
        return instance;
    }

    /**
     * Wraps a top-level JSON array under the key "array" so that callers always receive a
     * JSONObject; parseMessages for version 2 reads its list back from that key. If the text is
     * neither an object nor an array, the JSONArray constructor's JSONException reaches the
     * caller.
     */
    public JSONObject parseJsonResponse(String response) throws JSONException {
        JSONObject json;

        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            json = new JSONObject();
            JSONArray arr = new JSONArray(response);
            //Because the JSONObject constructor will fail:
            // "A JSONObject text must begin with '{' at character 1 of [{...}]"
            json.put("array", arr);
        }
        return json;
    }

    /**
     * Legacy-layout project list below a "folder" object. The list always starts with the given
     * folder itself (through newBackButton), so an empty folder yields a one-element list.
     */
    public ArrayList<BaseItem> parseProjects(Folder f, JSONObject json) throws JSONException {
        ArrayList<BaseItem> projects = new ArrayList<BaseItem>();
        projects.add(newBackButton(f));
        JSONObject project;

        try {
            // A folder without a "projects" member returns only the leading back entry. If
            // "folder" itself is missing, the JSONException reaches the caller.
            if (!json.getJSONObject("folder").has("projects")) {
                return projects;
            }
            // Tries the array form first. When "project" is a single object, getJSONArray throws
            // and the catch block reads it as one object. Any other failure inside the loop also
            // lands in the catch, where getJSONObject then throws on the array, so the exception
            // reaches the caller.
            JSONArray projectsJsonArray = json.getJSONObject("folder").getJSONObject("projects").getJSONArray("project");
            for (int i = 0; i < projectsJsonArray.length(); i++) {
                project = projectsJsonArray.getJSONObject(i);
                SysUtils.logDebug(project.getString("#"));
                projects.add(parseBaseItem(f, project, BaseItem.TYPE_PROJECT));
            }
        } catch (JSONException e) {
            // a single project is sent as an object instead of an array
            project = json.getJSONObject("folder").getJSONObject("projects").getJSONObject("project");
            // Under this layout every project must carry "#", because the debug log reads it with
            // getString before parseBaseItem runs.
            SysUtils.logDebug(project.getString("#"));
            projects.add(parseBaseItem(f, project, BaseItem.TYPE_PROJECT));
        }
        return projects;
    }

    /**
     * Builds one list of child entries, folders first and then projects, each with the given
     * parent. Version 2 reads top-level "folders" and "projects" arrays; legacy reads "folder" and
     * "project" below a "folder" object and accepts either an array or a single object for each.
     */
    public ArrayList<BaseItem> parseFoldersAndProjects(BaseItem parent,
                                                       JSONObject json) throws JSONException {
        SysUtils.logDebug("parseFoldersAndProjects");
        String apiVersion = SysUtils.getApiVersion(context);
        ArrayList<BaseItem> list = new ArrayList<BaseItem>();
        // In version 2 each folder and project entry must have a "name", because the log line
        // reads it with getString even though parseBaseItem treats the name as optional. A missing
        // name throws JSONException to the caller.
        if (apiVersion.equals("2")) {
            if (json.has("folders")) {
                SysUtils.logDebug("Folders: ");
                JSONArray jsonFolders = json.getJSONArray("folders");
                for (int i = 0; i < jsonFolders.length(); i++) {
                    JSONObject jsonFolder = jsonFolders.getJSONObject(i);
                    SysUtils.logDebug(jsonFolder.getString("name"));
                    list.add(parseBaseItem(parent, jsonFolder, BaseItem.TYPE_FOLDER));
                }
            }
            if (json.has("projects")) {
                SysUtils.logDebug("Projects: ");
                JSONArray jsonProjects = json.getJSONArray("projects");
                for (int i = 0; i < jsonProjects.length(); i++) {
                    JSONObject jsonProject = jsonProjects.getJSONObject(i);
                    SysUtils.logDebug(jsonProject.getString("name"));
                    list.add(parseBaseItem(parent, jsonProject, BaseItem.TYPE_PROJECT));
                }
            }
        } else {
            // Legacy subfolders: the catch handles a single subfolder sent as an object. The has
            // check keeps a folder without subfolders from throwing out of this method.
            if (json.has("folder")) {
                try {
                    JSONArray folders = json.getJSONObject("folder").getJSONArray("folder");
                    for (int i = 0; i < folders.length(); i++) {
                        JSONObject folder = folders.getJSONObject(i);
                        SysUtils.logDebug(folder.getString("#"));
                        list.add(parseBaseItem(parent, folder, BaseItem.TYPE_FOLDER));
                    }
                } catch (JSONException e) {
                    if (json.getJSONObject("folder").has("folder")) {
                        // a single folder is sent as an object instead of an array
                        JSONObject folder =
                                json.getJSONObject("folder").getJSONObject("folder");
                        SysUtils.logDebug(folder.getString("#"));
                        list.add(parseBaseItem(parent, folder, BaseItem.TYPE_FOLDER));
                    }
                }
            }
            // Legacy projects: this block runs even when "folder" is absent. In that case both
            // this attempt and the single-object fallback throw, the inner catch only prints the
            // trace, and the method returns whatever folders were collected.
            try {
                JSONArray projects = json.getJSONObject("folder").getJSONArray("project");
                for (int i = 0; i < projects.length(); i++) {
                    JSONObject project = projects.getJSONObject(i);
                    SysUtils.logDebug(project.getString("#"));
                    list.add(parseBaseItem(parent, project, BaseItem.TYPE_PROJECT));
                }
            } catch (JSONException e) {
                try {
                    // a single project is sent as an object instead of an array
                    JSONObject project = json.getJSONObject("folder").getJSONObject("project");
                    // A folder with no "project" key at all also ends here: getJSONObject throws,
                    // and the Exception handler below swallows it, leaving the list without
                    // projects.
                    SysUtils.logDebug(project.getString("#"));
                    list.add(parseBaseItem(parent, project, BaseItem.TYPE_PROJECT));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * API version changes for accessing values in objects.
     */
    private void initObjectNamesForApiVersion() {
        // Legacy key names are assigned first and then replaced when the version is "2". Because
        // the values are kept in instance fields, a later helper that reads them sees the keys of
        // the version that was current at the last call.
        href = "@href";
        name = "#";
        description = "@description";
        id = "@id";
        if (SysUtils.getApiVersion(context).equals("2")) {
            href = "href";
            name = "name";
            id = "id";
            description = "description";
        }
    }

    /**
     * Creates the model object matching the type code and fills the common fields. A document set
     * becomes a File re-tagged with TYPE_DOCUMENT_SET, an empty subtitle and preloaded metadata;
     * an unknown code becomes an Item carrying that code. The href and id keys are required and
     * throw JSONException when absent, the name is set only when present, and a missing
     * description becomes "". It calls initObjectNamesForApiVersion on every call, which also
     * refreshes the shared key names for the helpers that follow.
     */
    private BaseItem parseBaseItem(BaseItem parent, JSONObject obj, int type)
            throws JSONException {
        BaseItem projItem;
        initObjectNamesForApiVersion();
        if (type == BaseItem.TYPE_FOLDER) {
            projItem = new Folder();
        } else if (type == BaseItem.TYPE_PROJECT) {
            projItem = new Project();
        } else if (type == BaseItem.TYPE_FILE) {
            projItem = new File();
        } else if (type == BaseItem.TYPE_ITEM) {
            projItem = new Item();
        } else if (type == BaseItem.TYPE_DOCUMENT_SET) {
            // document set, listed like a file
            projItem = new File();
            projItem.type = BaseItem.TYPE_DOCUMENT_SET;
            projItem.preloadedMetaData = true;
            projItem.listSubTitle = "";
        } else {
            projItem = new Item();
            projItem.type = type;
        }

        projItem.parent = parent;

        projItem.href = obj.getString(href);

        // name is optional
        if (obj.has(name)) {
            projItem.name = obj.getString(name);
        }

        if (obj.has(description)) {
            projItem.description = obj.getString(description);
        } else {
            projItem.description = "";
        }
        SysUtils.logDebug("parseBaseItem::" + projItem.name);
        projItem.id = obj.getString(id);
        return projItem;
    }

    /**
     * Each date is parsed only when its key is present and not empty, so an absent or "" value
     * leaves the field at its default. A value that does not start with yyyy-MM-dd throws
     * ParseException to the caller.
     */
    public LicenseInfo parseLicenseInfo(JSONObject json)
            throws JSONException, ParseException {
        LicenseInfo info = new LicenseInfo();

        if (json.has("expirationDate") && !json.getString("expirationDate").equals("")) {
            info.expirationDate = dateFormatShort.parse(json.getString("expirationDate"));
        }
        if (json.has("trialEnded") && !json.getString("trialEnded").equals("")) {
            info.trialEnded = dateFormatShort.parse(json.getString("trialEnded"));
        }
        return info;
    }

    /**
     * Version 2 reads plain values from the top-level object, while legacy reads "#" values below
     * "info". The build and service pack numbers come from that same object and are optional;
     * getInt also accepts a numeric string.
     */
    public SchueCalInfo parseSchueCalInfo(JSONObject json)
            throws JSONException, ParseException {
        SchueCalInfo info = new SchueCalInfo();
        String apiVersion = SysUtils.getApiVersion(context);
        initObjectNamesForApiVersion();

        JSONObject obj;
        if (apiVersion.equals("2")) {
            obj = json;
            info.version = obj.getString("version");
            info.userName = obj.getJSONObject("user").getString("name");
            info.country = obj.getJSONObject("dongle").getString("country");
        } else {
            obj = json.getJSONObject("info");
            info.version = obj.getJSONObject("version").getString("#");
            info.userName = obj.getJSONObject("user").getString("#");
            info.country = obj.getJSONObject("dongle").getJSONObject("country").getString("#");
        }

        if (obj.has("build")) {
            info.buildNr = obj.getInt("build");
        }
        if (obj.has("servicepack")) {
            info.servicePack = obj.getInt("servicepack");
        }
        return info;
    }

    /**
     * Fills a ProjectContent from the project JSON; the version decides both the root object and
     * the shape of every value. href, id, state, createdby and lastchangedby are read through the
     * version's key names, and the four dates and the payment target are required, so a missing
     * one throws to the caller. The list fields are cleared before they are filled, and each list
     * keeps the order of its JSON array.
     */
    public ProjectContent parseProjectContent(Project projItem,
                                              JSONObject json)
            throws JSONException, ParseException {
        ProjectContent projContent = new ProjectContent();
        String apiVersion = SysUtils.getApiVersion(context);
        initObjectNamesForApiVersion();

        JSONObject obj;
        if (apiVersion.equals("2")) {
            obj = json;
        } else {
            obj = json.getJSONObject("project");
        }
        projContent.href = obj.getString(href);
        projContent.id = obj.getString(id);
        projContent.state = obj.getJSONObject("state").getString(name);
        projContent.authorName = obj.getJSONObject("createdby").getString(name);
        projContent.authorHref = obj.getJSONObject("createdby").getString(href);
        projContent.lastEditorName = obj.getJSONObject("lastchangedby").getString(name);
        projContent.lastEditorHref = obj.
                getJSONObject("lastchangedby").getString(href);

        if (apiVersion.equals("2")) {
            projContent.name = obj.getString(name);
            projContent.createdDate = dateFormat.parse(obj.getString("created"));
            projContent.deliveryDate = dateFormat.parse(obj.getString("deliverydate"));
            projContent.issueDate = dateFormat.parse(obj.getString("issuedate"));
            projContent.lastChangeDate = dateFormat.parse(obj.getString("lastchanged"));

            SysUtils.logDebug(projContent.createdDate.toString());

            JSONObject paymentConditionsJsonObject = obj.getJSONObject("paymentcondition");
            projContent.paymentConditions.clear();

            projContent.paymentConditionsTarget = paymentConditionsJsonObject.getInt("paymenttarget");

            // Reads discount1, discount2 and so on in order and stops at the first number that is
            // missing, with at most 29 entries. For example, keys discount1, discount2 and
            // discount4 give two conditions, because discount3 ends the loop. The days must parse
            // as an int and the deduction as a double, or a NumberFormatException escapes.
            for (int i = 1; i < 30; i++) {
                if (paymentConditionsJsonObject.has("discount" + i)) {
                    JSONObject conditionJSON = paymentConditionsJsonObject.getJSONObject("discount" + i);
                    projContent.paymentConditions.add(new PaymentCondition(
                            Integer.parseInt(conditionJSON.getString("days")),
                            Double.parseDouble(conditionJSON.getString("deduction"))
                    ));
                } else {
                    break;
                }
            }

            // The project address becomes a Contact that holds only an address. Customer,
            // architect and additional contacts go through parseContact, which needs "name" and
            // "href" under this version.
            if (obj.has("address")) {
                JSONObject contactJSON = obj.getJSONObject("address");
                projContent.projectContact = new Contact();
                projContent.projectContact.address = parseAddress(contactJSON);
            }

            if (obj.has("customer")) {
                JSONObject customerJSON = obj.getJSONObject("customer");
                projContent.customerContact = parseContact(customerJSON);
                projContent.customerContact.type = "customer";
            }

            if (obj.has("architect")) {
                JSONObject architectJSON = obj.getJSONObject("architect");
                projContent.architectContact = parseContact(architectJSON);
                projContent.architectContact.type = "architect";
            }

            // The list is replaced only when the key is present, so for a project without
            // additional contacts the field keeps whatever value the ProjectContent already had.
            if (obj.has("additionalcontacts")) {
                projContent.additionalContacts = new ArrayList<>();
                JSONArray array = obj.getJSONArray("additionalcontacts");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    Contact contact = parseContact(jsonObject);
                    contact.type = "additional";
                    projContent.additionalContacts.add(contact);
                }
            }

            // The cast holds because parseBaseItem builds a File for TYPE_FILE. The parent is
            // null, because files hang off the content object rather than a list entry.
            projContent.files.clear();
            if (obj.has("files")) {
                JSONArray files_array = obj.getJSONArray("files");
                for (int i = 0; i < files_array.length(); i++) {
                    JSONObject fileJSON = files_array.getJSONObject(i);
                    // The cast depends on TYPE_FILE building a File.
                    File file = (File) parseBaseItem(null, fileJSON, BaseItem.TYPE_FILE);
                    projContent.files.add(file);
                }
            }

            projContent.documentsets.clear();
            if (obj.has("documentsets")) {
                JSONArray docsets = obj.getJSONArray("documentsets");
                for (int i = 0; i < docsets.length(); i++) {
                    JSONObject docsetJSON = docsets.getJSONObject(i);
                    // TYPE_DOCUMENT_SET builds a File marked as a document set, with metadata
                    // flagged as preloaded.
                    File f = (File) parseBaseItem(null, docsetJSON, BaseItem.TYPE_DOCUMENT_SET);
                    projContent.documentsets.add(f);
                }
            }

            projContent.actions.clear();
            // The version 2 helper requires an "actions" array on obj and throws JSONException
            // without it. Actions are appended in the order of the keys asked for, bulklist and
            // then calculation, whatever their order in the array.
            projContent.actions = parseActionIfExistsApiVersion2(projContent.actions, obj, "bulklist");
            projContent.actions = parseActionIfExistsApiVersion2(projContent.actions, obj, "calculation");

            projContent.items.clear();
            if (obj.has("items")) {
                JSONArray itemsJSON = obj.getJSONArray("items");
                for (int i = 0; i < itemsJSON.length(); i++) {
                    JSONObject itemJSON = itemsJSON.getJSONObject(i);
                    // Unlike the legacy branch, version 2 items also carry their coatings,
                    // quantity, system name and U-value straight from the project JSON. Keys that
                    // are absent leave those fields at their defaults.
                    Item item = (Item) parseBaseItem(null, itemJSON, BaseItem.TYPE_ITEM);
                    if (itemJSON.has("coatings")) {
                        item.coatings = parseCoatings(itemJSON);
                    }
                    if (itemJSON.has("quantity")) {
                        item.quantity = itemJSON.getInt("quantity");
                    }
                    if (itemJSON.has("system")) {
                        JSONObject systemJSON = itemJSON.getJSONObject("system");
                        if (systemJSON.has("name")) {
                            item.system = systemJSON.getString("name");
                        }
                    }
                    if (itemJSON.has("uvalue")) {
                        item.uvalue = itemJSON.getString("uvalue");
                    }
                    projContent.items.add(item);
                }
            }
        } else {
            // Legacy values are wrapped in objects whose text sits under "#"; the same pattern
            // repeats for the dates, the payment target and the discount fields below.
            projContent.name = obj.getJSONObject("name").getString("#");

            projContent.createdDate = dateFormat.parse(obj.getJSONObject("created").
                    getString("#"));
            projContent.deliveryDate = dateFormat.parse(
                    obj.getJSONObject("deliverydate").getString("#"));
            projContent.issueDate = dateFormat.parse(obj.getJSONObject("issuedate").
                    getString("#"));
            projContent.lastChangeDate = dateFormat.parse(
                    obj.getJSONObject("lastchanged").getString("#"));

            SysUtils.logDebug(projContent.createdDate.toString());

            JSONObject paymentConditionsJSON = obj.getJSONObject("paymentconditions");

            projContent.paymentConditions.clear();

            projContent.paymentConditionsTarget = paymentConditionsJSON.
                    getJSONObject("paymenttarget").getInt("#");

            // Same stop-at-first-gap rule as the version 2 loop, but days and deduction are
            // wrapped objects read through "#".
            for (int i = 1; i < 30; i++) {
                if (paymentConditionsJSON.has("discount" + i)) {
                    JSONObject conditionJSON = paymentConditionsJSON.getJSONObject("discount" + i);
                    projContent.paymentConditions.add(new PaymentCondition(
                            Integer.parseInt(conditionJSON.getJSONObject("days").getString("#")),
                            Double.parseDouble(conditionJSON.getJSONObject("deduction").getString("#"))
                    ));
                } else {
                    break;
                }
            }

            if (obj.has("address")) {
                JSONObject contactJSON = obj.getJSONObject("address");
                projContent.projectContact = new Contact();
                projContent.projectContact.address = parseAddress(contactJSON);
            }

            if (obj.has("customer")) {
                JSONObject customerJSON = obj.getJSONObject("customer");
                projContent.customerContact = parseContact(customerJSON);
                projContent.customerContact.type = "customer";
            }

            if (obj.has("architect")) {
                JSONObject architectJSON = obj.getJSONObject("architect");
                projContent.architectContact = parseContact(architectJSON);
                projContent.architectContact.type = "architect";
            }

            // Legacy additional contacts arrive as an array or, for a single contact, as one
            // object. The catch reads the object form, and a single array entry that fails to
            // parse also ends up here and then throws on getJSONObject.
            if (obj.has("additional")) {
                projContent.additionalContacts = new ArrayList<>();
                JSONArray additionalJSON;
                try {
                    additionalJSON = obj.getJSONArray("additional");
                    for (int i = 0; i < additionalJSON.length(); i++) {
                        JSONObject contactJSON = additionalJSON.getJSONObject(i);
                        Contact contact = parseContact(contactJSON);
                        contact.type = "additional";
                        projContent.additionalContacts.add(contact);
                    }
                } catch (JSONException e) {
                    JSONObject contactJSON = obj.getJSONObject("additional");
                    Contact contact = parseContact(contactJSON);
                    contact.type = "additional";
                    projContent.additionalContacts.add(contact);
                }

            }

            // Legacy files use the singular key "file", with the same array-or-object fallback as
            // the contacts above.
            projContent.files.clear();
            if (obj.has("file")) {
                JSONObject fileJSON;
                JSONArray files_array;
                try {
                    files_array = obj.getJSONArray("file");
                    for (int i = 0; i < files_array.length(); i++) {
                        fileJSON = files_array.getJSONObject(i);
                        File file = (File) parseBaseItem(null, fileJSON, BaseItem.TYPE_FILE);
                        projContent.files.add(file);
                    }
                } catch (JSONException e) {
                    fileJSON = obj.getJSONObject("file");
                    File file = (File) parseBaseItem(null, fileJSON, BaseItem.TYPE_FILE);
                    projContent.files.add(file);
                }
            }

            // Document sets use the array-or-object fallback as well; each becomes a File tagged
            // as a document set by parseBaseItem.
            projContent.documentsets.clear();
            if (obj.has("documentset")) {
                JSONObject docsetJSON;
                JSONArray docsets;
                try {
                    docsets = obj.getJSONArray("documentset");
                    for (int i = 0; i < docsets.length(); i++) {
                        docsetJSON = docsets.getJSONObject(i);
                        File f = (File) parseBaseItem(null, docsetJSON, BaseItem.TYPE_DOCUMENT_SET);
                        projContent.documentsets.add(f);
                    }
                } catch (JSONException e) {
                    docsetJSON = obj.getJSONObject("documentset");
                    File f = (File) parseBaseItem(null, docsetJSON, BaseItem.TYPE_DOCUMENT_SET);
                    projContent.documentsets.add(f);
                }
            }

            // The legacy layout offers five possible actions, each a named member with "@href" and
            // "#". Absent or incomplete members are skipped silently, so the list holds only the
            // actions the server sent, in this fixed order.
            projContent.actions.clear();
            projContent.actions = parseActionIfExists(projContent.actions, obj, "bulklist");
            projContent.actions = parseActionIfExists(projContent.actions, obj, "calculation");
            projContent.actions = parseActionIfExists(projContent.actions, obj, "checkout");
            projContent.actions = parseActionIfExists(projContent.actions, obj, "offer");
            projContent.actions = parseActionIfExists(projContent.actions, obj, "revert");

            // Legacy items sit in an "item" member inside "items", as an array or as a single
            // object. Only the base fields are read here; coatings and measures come later from
            // parseItemMetaData.
            projContent.items.clear();
            if (obj.has("items")) {
                JSONObject items = obj.getJSONObject("items");

                JSONObject itemJSON;
                JSONArray itemsJSON;
                try {
                    itemsJSON = items.getJSONArray("item");

                    for (int i = 0; i < itemsJSON.length(); i++) {
                        itemJSON = itemsJSON.getJSONObject(i);
                        Item item = (Item) parseBaseItem(null, itemJSON, BaseItem.TYPE_ITEM);
                        projContent.items.add(item);
                    }
                } catch (JSONException e) {
                    itemJSON = items.getJSONObject("item");
                    Item item = (Item) parseBaseItem(null, itemJSON, BaseItem.TYPE_ITEM);
                    projContent.items.add(item);
                }
            }
        }

        return projContent;
    }

    /**
     * Every address field is optional and only set when its key is present. The version is read
     * directly rather than through the shared key names, so this method does not depend on
     * initObjectNamesForApiVersion having run.
     */
    private Address parseAddress(JSONObject addressJSON)
            throws JSONException {
        Address address = new Address();
        String apiVersion = SysUtils.getApiVersion(context);

        if (addressJSON.has("city")) {
            if (apiVersion.equals("2")) {
                address.city = addressJSON.getString("city");
            } else {
                address.city = addressJSON.getJSONObject("city").getString("#");
            }
        }

        if (addressJSON.has("country")) {
            if (apiVersion.equals("2")) {
                address.country = addressJSON.getString("country");
            } else {
                address.country = addressJSON.getJSONObject("country").getString("#");
            }
        }

        if (addressJSON.has("postalcode")) {
            if (apiVersion.equals("2")) {
                address.postalcode = addressJSON.getString("postalcode");
            } else {
                address.postalcode = addressJSON.getJSONObject("postalcode").getString("#");
            }
        }

        if (addressJSON.has("region")) {
            if (apiVersion.equals("2")) {
                address.region = addressJSON.getString("region");
            } else {
                address.region = addressJSON.getJSONObject("region").getString("#");
            }
        }

        if (addressJSON.has("streetNr")) {
            if (apiVersion.equals("2")) {
                address.streetNr = addressJSON.getString("streetNr");
            } else {
                address.streetNr = addressJSON.getJSONObject("streetNr").getString("#");
            }
        }

        return address;
    }

    /**
     * Uses the shared name and href key names, so it depends on an earlier
     * initObjectNamesForApiVersion call; with both still null, getString(null) cannot find a value
     * and throws.
     */
    private Contact parseContact(JSONObject contactJSON)
            throws JSONException {
        Contact contact = new Contact();

        // Required under the current version's keys. The later checks for "name" and "href" then
        // overwrite these when plain keys exist: under the legacy layout a contact with both "#"
        // and "name" ends up with the "name" value.
        contact.name = contactJSON.getString(name);
        contact.href = contactJSON.getString(href);
        if (contactJSON.has("address")) {
            JSONObject jsonAddress = contactJSON.getJSONObject("address");
            contact.address = parseAddress(jsonAddress);
        }
        if (contactJSON.has("company")) {
            contact.company = contactJSON.getString("company");
        }
        if (contactJSON.has("contactperson")) {
            contact.contactperson = contactJSON.getString("contactperson");
        }
        if (contactJSON.has("customerid")) {
            contact.customerId = contactJSON.getString("customerid");
        }
        if (contactJSON.has("email")) {
            contact.email = contactJSON.getString("email");
        }
        if (contactJSON.has("firstname")) {
            contact.firstname = contactJSON.getString("firstname");
        }
        if (contactJSON.has("href")) {
            contact.href = contactJSON.getString("href");
        }
        if (contactJSON.has("id")) {
            contact.id = contactJSON.getString("id");
        }
        if (contactJSON.has("lastname")) {
            contact.lastname = contactJSON.getString("lastname");
        }
        if (contactJSON.has("name")) {
            contact.name = contactJSON.getString("name");
        }
        if (contactJSON.has("phone")) {
            contact.phone = contactJSON.getString("phone");
        }
        if (contactJSON.has("salutation")) {
            contact.salutation = contactJSON.getString("salutation");
        }
        if (contactJSON.has("title")) {
            contact.title = contactJSON.getString("title");
        }
        return contact;
    }

    private ArrayList<Action> parseActionIfExists(ArrayList<Action> actions, JSONObject obj,
                                                  String key) throws JSONException {
        if (obj.has(key) && obj.getJSONObject(key).has("@href") && obj.getJSONObject(key).has("#")) {
            actions.add(new Action(obj.getJSONObject(key).getString("@href"),
                    parseActionName(obj.getJSONObject(key).getString("#"))));
        }
        return actions;

    }

    /**
     * Scans the whole "actions" array and adds every entry whose id equals the key, so two entries
     * with that id give two actions and none gives nothing. A missing "actions" array throws
     * JSONException. It reads the shared id, href and name key names.
     */
    private ArrayList<Action> parseActionIfExistsApiVersion2(ArrayList<Action> actions, JSONObject obj,
                                                             String key) throws JSONException {
        JSONArray actionsJson = obj.getJSONArray("actions");
        for (int i = 0; i < actionsJson.length(); i++) {
            JSONObject action = actionsJson.getJSONObject(i);
            if (action.getString(id).equals(key)) {
                actions.add(new Action(action.getString(href),
                        parseActionName(action.getString(name))));
            }
        }
        return actions;
    }

    /**
     * @param actionHeader name of the action to localize
     * @return the localized action name
     */
    private String parseActionName(String actionHeader) {
        // The label is looked up through LocalizationHandler, using the shared static context.
        return LocalizationHandler.getInstance(context).localize(actionHeader);
    }

    /**
     * Fills an ItemMetaData step by step. Any JSONException stops the filling at that point,
     * prints the trace and still returns the partly filled object, so the order of the steps
     * decides which fields survive a missing key. The quantity (or count), messagecount and name
     * are required; coatings are read unconditionally. Integer.parseInt failures are not
     * JSONExceptions and reach the caller.
     */
    public ItemMetaData parseItemMetaData(JSONObject jsonItem) {
        String apiVersion = SysUtils.getApiVersion(context);
        initObjectNamesForApiVersion();

        ItemMetaData item = new ItemMetaData();

        JSONObject metaData;
        // Version 2 sends the item fields at the top level, while legacy nests them below "item".
        try {
            if (apiVersion.equals("2")) {
                metaData = jsonItem;
            } else {
                metaData = jsonItem.getJSONObject("item");
            }
            if (metaData.has("description")) {
                if (apiVersion.equals("2")) {
                    item.description = metaData.getString("description");
                } else {
                    item.description = metaData.getJSONObject("description").getString("#");
                }
            }
            // Costing values stay strings. Version 2 groups them under "costing"; legacy keeps
            // "calculated" and "fixedprice" as separate wrapped members.
            if (apiVersion.equals("2")) {
                if (metaData.has("costing")) {
                    if (metaData.getJSONObject("costing").has("calculated")) {
                        item.costingsCalculated =
                                metaData.getJSONObject("costing").getString("calculated");
                    }
                    if (metaData.getJSONObject("costing").has("fixedprice")) {
                        item.costingsFixedPrice =
                                metaData.getJSONObject("costing").getString("fixedprice");
                    }
                }
            } else {
                if (metaData.has("calculated")) {
                    item.costingsCalculated = metaData.getJSONObject("calculated").getString("#");
                }
                if (
                        metaData.has("fixedprice")) {
                    item.costingsFixedPrice = metaData.getJSONObject("fixedprice").getString("#");
                }
            }

            // A lastchanged value that does not match dateFormat only prints a trace and leaves
            // lastChanged unset; the rest of the item is still read.
            if (metaData.has("lastchanged")) {
                String lastChangedStr;
                if (apiVersion.equals("2")) {
                    lastChangedStr = metaData.getString("lastchanged");
                } else {
                    lastChangedStr = metaData.getJSONObject("lastchanged").getString("#");
                }
                try {
                    item.lastChanged = dateFormat.parse(lastChangedStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (metaData.has("lastchangedby")) {
                if (apiVersion.equals("2")) {
                    item.lastChangedBy =
                            metaData.getJSONObject("lastchangedby").getString("name");
                } else {
                    item.lastChangedBy =
                            metaData.getJSONObject("lastchangedby").getString("#");
                }
            }
            // Required: a missing key throws JSONException into the outer catch, and text such as
            // "2.0" throws NumberFormatException out of the method.
            if (apiVersion.equals("2")) {
                item.count = Integer.parseInt(metaData.getString("quantity"));
            } else {
                item.count = Integer.parseInt(metaData.getJSONObject("count").getString("#"));
            }

            // Version 2 reads the measures as ints. Legacy reads text through customParseDouble
            // and truncates it toward zero: "1234,9" gives 1234. Any failure in the legacy branch
            // sets both height and width to 0, so one bad value also discards the other.
            if (metaData.has("measures")) {
                if (apiVersion.equals("2")) {
                    item.height = metaData.getJSONObject("measures").getInt("height");
                    item.width = metaData.getJSONObject("measures").getInt("width");
                } else {
                    try {
                        item.height = (int) customParseDouble(
                                metaData.getJSONObject("measures").
                                        getJSONObject("height").getString("#"));
                        item.width = (int) customParseDouble(
                                metaData.getJSONObject("measures").
                                        getJSONObject("width").getString("#"));
                    } catch (Exception e) {
                        item.height = 0;
                        item.width = 0;
                    }
                }
            }
            // Each gap value is optional and skipped when its text is empty. The length check goes
            // through getString, which for a legacy wrapped object returns the object's JSON text,
            // so in practice only an empty string value is screened out.
            if (metaData.has("gapmeasures")) {
                JSONObject measures = metaData.getJSONObject("gapmeasures");
                if (measures.has("gaptop") && measures.getString("gaptop").length() > 0) {
                    if (apiVersion.equals("2")) {
                        item.gaptop =
                                customParseDouble(measures.getString("gaptop"));
                    } else {
                        item.gaptop =
                                customParseDouble(measures.getJSONObject("gaptop").getString("#"));
                    }
                }
                if (measures.has("gapbottom") &&
                        measures.getString("gapbottom").length() > 0) {
                    if (apiVersion.equals("2")) {
                        item.gapbottom =
                                customParseDouble(measures.getString("gapbottom"));
                    } else {
                        item.gapbottom =
                                customParseDouble(measures.getJSONObject("gapbottom").getString("#"));
                    }
                }
                if (measures.has("gapside") && measures.getString("gapside").length() > 0) {
                    if (apiVersion.equals("2")) {
                        item.gapside =
                                customParseDouble(measures.getString("gapside"));
                    } else {
                        item.gapside =
                                customParseDouble(measures.getJSONObject("gapside").getString("#"));
                    }
                }
                if (measures.has("holeheight") && measures.getString("holeheight").length() > 0) {
                    if (apiVersion.equals("2")) {
                        item.gapholeheight =
                                customParseDouble(measures.getString("holeheight"));
                    } else {
                        item.gapholeheight =
                                customParseDouble(measures.getJSONObject("holeheight").getString("#"));
                    }
                }
                // Same rule as the other gap values, written as a nested check.
                if (measures.has("holewidth")) {
                    if (measures.getString("holewidth").length() > 0) {
                        if (apiVersion.equals("2")) {
                            item.gapholewidth =
                                    customParseDouble(measures.getString("holewidth"));
                        } else {
                            item.gapholewidth =
                                    customParseDouble(measures.getJSONObject("holewidth").getString("#"));
                        }
                    }
                }
            }

            // Both values are required here; a missing key lands in the outer catch, so
            // offertexts, system, template, actions, coatings, fields, files and materials stay
            // unfilled.
            if (apiVersion.equals("2")) {
                item.messagecount = Integer.parseInt(metaData.getString("messagecount"));
                item.name = metaData.getString("name");
            } else {
                item.messagecount = Integer.parseInt(metaData.getJSONObject("messagecount").getString("#"));
                item.name = metaData.getJSONObject("name").getString("#");
            }


            if (metaData.has("offertexts")) {
                if (apiVersion.equals("2")) {
                    item.longtext = metaData.getJSONObject("offertexts").getString("longtext");
                    item.shorttext = metaData.getJSONObject("offertexts").getString("shorttext");
                } else {
                    item.longtext = metaData.getJSONObject("offertexts").
                            getJSONObject("longtext").getString("#");
                    item.shorttext = metaData.getJSONObject("offertexts").
                            getJSONObject("shorttext").getString("#");
                }
            }

            if (metaData.has("securityclass")) {
                String securityclass;
                if (apiVersion.equals("2")) {
                    securityclass = metaData.getString("securityclass");
                } else {
                    securityclass = metaData.getJSONObject("securityclass").getString("#");
                }
                // A value that is not a whole number leaves securityClass at its default; the same
                // handling applies to typeofhandling below.
                try {
                    item.securityClass = Integer.parseInt(securityclass);
                } catch (Exception e) {
                    // not an integer
                }
            }

            if (metaData.has("typeofhandling")) {
                String typeofhandling;
                if (apiVersion.equals("2")) {
                    typeofhandling = metaData.getString("typeofhandling");
                } else {
                    typeofhandling = metaData.getJSONObject("typeofhandling").getString("#");
                }
                try {
                    item.typeOfHandling = Integer.parseInt(typeofhandling);
                } catch (Exception e) {
                    // not an integer
                }
            }

            if (metaData.has("uvalue")) {
                if (apiVersion.equals("2")) {
                    item.uvalue = metaData.getString("uvalue");
                } else {
                    item.uvalue = metaData.getJSONObject("uvalue").getString("#");
                }
            }

            // System and template are read as BaseItems with the literal type codes shown.
            // parseBaseItem picks the model class from the code, and href and id are required for
            // both.
            if (metaData.has("system")) {
                item.system = parseBaseItem(null, metaData.getJSONObject("system"), 4);
            }

            if (metaData.has("template")) {
                item.template = parseBaseItem(null, metaData.getJSONObject("template"), 5);
            }

            // Version 2 scans the "actions" array once per key, and a missing array throws into
            // the outer catch, which skips coatings, fields, files and materials. Legacy skips
            // absent members one by one.
            item.actions.clear();
            if (apiVersion.equals("2")) {
                item.actions = parseActionIfExistsApiVersion2(item.actions, metaData, "messages");
                item.actions =
                        parseActionIfExistsApiVersion2(item.actions, metaData, "bulklist");
                item.actions =
                        parseActionIfExistsApiVersion2(item.actions, metaData, "calculation");
                item.actions =
                        parseActionIfExistsApiVersion2(item.actions, metaData, "checkout");
                item.actions = parseActionIfExistsApiVersion2(item.actions, metaData, "offer");
                item.actions = parseActionIfExistsApiVersion2(item.actions, metaData, "revert");
            } else {
                item.actions =
                        parseActionIfExists(item.actions, metaData, "messages");
                item.actions =
                        parseActionIfExists(item.actions, metaData, "bulklist");
                item.actions =
                        parseActionIfExists(item.actions, metaData, "calculation");
                item.actions =
                        parseActionIfExists(item.actions, metaData, "checkout");
                item.actions = parseActionIfExists(item.actions, metaData, "offer");
                item.actions = parseActionIfExists(item.actions, metaData, "revert");
            }
            // Called without a has check, so an item JSON without "coatings" throws here and
            // everything read after this line stays empty.
            item.coatings = parseCoatings(metaData);
            // Fields are cleared first, so reading into an existing object does not duplicate
            // them. Version 2 uses a "fields" array; legacy uses "field" as an array or a single
            // object.
            item.fields.clear();
            if (apiVersion.equals("2")) {
                if (metaData.has("fields")) {
                    JSONArray fieldsJSON =
                            metaData.getJSONArray("fields");
                    for (int i = 0; i < fieldsJSON.length(); i++) {
                        JSONObject fieldJSON = fieldsJSON.getJSONObject(i);
                        item.fields.add(parseBaseItem(null, fieldJSON, BaseItem.TYPE_FIELD));
                    }
                }
            } else {
                if (metaData.has("field")) {
                    try {
                        JSONArray fieldsJSON =
                                metaData.getJSONArray("field");
                        for (int i = 0; i < fieldsJSON.length(); i++) {
                            JSONObject fieldJSON = fieldsJSON.getJSONObject(i);
                            item.fields.add(parseBaseItem(null, fieldJSON, BaseItem.TYPE_FIELD));
                        }
                    } catch (JSONException e) {
                        JSONObject fieldJSON =
                                metaData.getJSONObject("field");
                        item.fields.add(parseBaseItem(null, fieldJSON, BaseItem.TYPE_FIELD));
                    }
                }
            }
            // Files come from "files" in version 2 and from "file", as an array or a single
            // object, in legacy; each becomes a File through parseBaseItem.
            if (apiVersion.equals("2")) {
                if (metaData.has("files")) {
                    JSONObject fileJSON;
                    JSONArray files_array;
                    files_array = metaData.getJSONArray("files");
                    for (int i = 0; i < files_array.length(); i++) {
                        fileJSON = files_array.getJSONObject(i);
                        item.files.add((File) parseBaseItem(null, fileJSON, BaseItem.TYPE_FILE));
                    }
                }
            } else {
                if (metaData.has("file")) {
                    JSONObject fileJSON;
                    JSONArray files_array;
                    try {
                        files_array = metaData.getJSONArray("file");
                        for (int i = 0; i < files_array.length(); i++) {
                            fileJSON = files_array.getJSONObject(i);
                            item.files.add((File) parseBaseItem(null, fileJSON, BaseItem.TYPE_FILE));
                        }
                    } catch (JSONException e) {
                        fileJSON = metaData.getJSONObject("file");
                        item.files.add((File) parseBaseItem(null, fileJSON, BaseItem.TYPE_FILE));
                    }
                }
            }
            // Additional materials exist only in version 2. Each entry needs an "article" object
            // with name, href and id; the quantity is optional.
            if (apiVersion.equals("2")) {
                if (metaData.has("additionalmaterials")) {
                    JSONArray itemsJSON =
                            metaData.getJSONArray("additionalmaterials");
                    for (int i = 0; i < itemsJSON.length(); i++) {
                        JSONObject itemJSON = itemsJSON.getJSONObject(i);
                        Article article = new Article();
                        article.name = itemJSON.getJSONObject("article").getString("name");
                        article.href = itemJSON.getJSONObject("article").getString("href");
                        article.id = itemJSON.getJSONObject("article").getString("id");

                        // The quantity is read as text, so a numeric JSON value is first turned
                        // into its string form and then parsed.
                        if (itemJSON.has("quantity")) {
                            // A dot decimal is required, and the cast truncates, so "2.5" gives 2
                            // and "3" gives 3.
                            article.quantity = (int) Double.parseDouble(itemJSON.getString("quantity"));
                        }
                        item.additionalMaterials.add(article);
                    }
                }
            }

        } catch (JSONException e) {
            // Only JSONException is caught; the fields filled before the failure are kept in the
            // returned object.
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Parses a number written with either '.' or ',' as the decimal mark by choosing the separator
     * from the text itself rather than from the locale. It returns 0 when nothing can be parsed,
     * for example for "" or "abc"; a null string throws NullPointerException at indexOf.
     */
    public static double customParseDouble(String s) {
        double parsed = 0;
        // DecimalFormat.parse reads the longest leading number and ignores the rest, so "12,5 mm"
        // gives 12.5.
        DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        // Positions of the first '.' and first ','; -1 when the character is absent. They are
        // compared below to decide which one is the decimal separator.
        int p = s.indexOf('.');
        int c = s.indexOf(',');

        // Only one of the two characters present makes it the decimal mark: "1.234" gives 1.234
        // and "12,5" gives 12.5. With both present, the later one wins: in "1.234,5" the comma at
        // index 5 comes after the dot at index 1, so the result is 1234.5; in "1,234.5" it is
        // again 1234.5. With neither present, -1 > -1 is false and ',' is chosen, which does not
        // affect whole numbers such as "12".
        if (p < 0 && c >= 0) {
            dfs.setDecimalSeparator(',');
        } else if (p >= 0 && c < 0) {
            dfs.setDecimalSeparator('.');
        } else if (p > c) {
            dfs.setDecimalSeparator('.');
        } else {
            dfs.setDecimalSeparator(',');
        }
        // the other character groups the digits, whatever the locale
        dfs.setGroupingSeparator(dfs.getDecimalSeparator() == ',' ? '.' : ',');

        // DecimalFormat keeps its own copy of the symbols, so they must be set again after every
        // change; this is done once, after both separators are chosen.
        format.setDecimalFormatSymbols(dfs);

        try {
            // Prints the trace and keeps the 0 when no leading number can be read.
            parsed = format.parse(s).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsed;
    }

    /**
     * Requires a "coatings" object and throws JSONException without it. Only aluminium coatings
     * are read. The top-level colour differs by version, but the inner, outer, middle and surface
     * values are read through the shared name key, so this depends on an earlier
     * initObjectNamesForApiVersion call.
     */
    private Coatings parseCoatings(JSONObject metaData) throws JSONException {
        String apiVersion = SysUtils.getApiVersion(context);
        Coatings coatings = new Coatings();
        // Every aluminium part is optional; coatings.aluminium stays null when the "aluminium"
        // member is absent.
        JSONObject coatingJSON = metaData.getJSONObject("coatings");
        if (coatingJSON.has("aluminium")) {
            JSONObject aluminium = coatingJSON.getJSONObject("aluminium");
            coatings.aluminium = new Coating();
            if (aluminium.has("colour")) {
                if (apiVersion.equals("2")) {
                    coatings.aluminium.color = aluminium.getString("colour");
                } else {
                    coatings.aluminium.color = aluminium.getJSONObject("colour").getString("#");
                }
            }
            // Inner, outer and middle each hold optional "colour" and "surface" objects whose text
            // is read through the shared name key.
            if (aluminium.has("inner")) {
                if (aluminium.getJSONObject("inner").has("colour")) {
                    coatings.aluminium.innerColor = aluminium.getJSONObject("inner").
                            getJSONObject("colour").getString(name);
                }
                if (aluminium.getJSONObject("inner").has("surface")) {
                    coatings.aluminium.innerSurface = aluminium.getJSONObject("inner").
                            getJSONObject("surface").getString(name);
                }
            }
            if (aluminium.has("outer")) {
                if (aluminium.getJSONObject("outer").has("colour")) {
                    coatings.aluminium.outerColor = aluminium.getJSONObject("outer").
                            getJSONObject("colour").getString(name);
                }
                if (aluminium.getJSONObject("outer").has("surface")) {
                    coatings.aluminium.outerSurface = aluminium.getJSONObject("outer").
                            getJSONObject("surface").getString(name);
                }
            }
            if (aluminium.has("middle")) {
                if (aluminium.getJSONObject("middle").has("surface")) {
                    coatings.aluminium.middleSurface = aluminium.getJSONObject("middle").
                            getJSONObject("surface").getString(name);
                }
            }
            if (aluminium.has("surface")) {
                coatings.aluminium.surface = aluminium.getJSONObject("surface").getString(name);
            }
        }
        return coatings;
    }

    /**
     * Builds a three-line subtitle for a file from its metadata: the last change, the type and the
     * size. Each value falls back to its raw text when it cannot be converted, and the method
     * returns null if a required key is missing.
     */
    public String parseFileSubHeaderFromMetaData(JSONObject json) {
        String apiVersion = SysUtils.getApiVersion(context);
        try {
            String lastChangedStr;
            String fileSizeStr;
            String fileType;
            // Legacy metadata is wrapped in "file"; the parameter is reassigned so that the size
            // and content type below are read from the same inner object.
            if (apiVersion.equals("2")) {
                lastChangedStr = json.getString("lastchanged");
            } else {
                json = json.getJSONObject("file");
                lastChangedStr = json.getJSONObject("lastchanged").getString("#");
            }
            try {
                // The timestamp is reformatted with the device locale as a medium date and short
                // time. If it does not match dateFormat, the raw server text is shown instead.
                Date date = dateFormat.parse(lastChangedStr);
                lastChangedStr = SimpleDateFormat.getDateTimeInstance(
                        SimpleDateFormat.MEDIUM,
                        SimpleDateFormat.SHORT
                ).format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (apiVersion.equals("2")) {
                fileSizeStr = json.getString("size");
            } else {
                fileSizeStr =
                        json.getJSONObject("size").getString("#");
            }
            try {
                // A numeric size such as "1536" becomes "1.5 kB" (the decimal mark follows the
                // locale). Non-numeric text is shown unchanged.
                fileSizeStr = readableFileSize(Long.parseLong(fileSizeStr));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (apiVersion.equals("2")) {
                fileType = json.getString("contenttype");
            } else {
                fileType = json.getJSONObject("contenttype").getString("#");
            }
            // The MIME type is shown as its extension when Android knows it, for example
            // "application/pdf" becomes "pdf"; an unknown type is shown as sent.
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileType);
            if (ext != null) fileType = ext;

            // The labels are fixed German text and are not passed through LocalizationHandler.
            return String
                    .format("Letzte Änderung: %1$s\nTyp: %2$s\n%3$s",
                            lastChangedStr,
                            fileType,
                            fileSizeStr
                    );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException; callers must be ready for null.
        return null;
    }

    /**
     * Returns the file's "encoding" text, or null when it is missing; legacy wraps it as file →
     * encoding → "#".
     */
    public String parseFileEncodingFromMetaData(JSONObject json) {
        String apiVersion = SysUtils.getApiVersion(context);
        String fileEncoding = null;

        try {
            if (apiVersion.equals("2")) {
                fileEncoding = json.getString("encoding");
            } else {
                fileEncoding = json.getJSONObject("file").getJSONObject("encoding").getString("#");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fileEncoding;
    }

    /**
     * Zero and negative sizes return "0" with no unit. Otherwise the unit index is the whole part
     * of log base 1024 of the size: 1536 gives log10(1536)/log10(1024) ≈ 1.06, so index 1,
     * 1536/1024 = 1.5 and "1.5 kB". 1023 gives index 0 and "1,023 B" with English grouping.
     */
    public String readableFileSize(long size) {
        if (size <= 0)
            return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        // Integer truncation of the logarithm picks the largest unit that keeps the shown value at
        // 1 or more.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        // The pattern keeps at most one decimal and groups thousands with the locale's symbols.
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " +
                units[digitGroups];
    }

    /**
     * Documents are added in a fixed order: offer, confirm, delivery, the first of deliveries,
     * invoice, the first of invoices, creditnote; a delivery or invoice sent as an array gives its
     * first entry too. When both delivery and deliveries are present, both are added. An empty
     * deliveries or invoices array throws JSONException on index 0.
     */
    public DocumentSet parseDocumentSet(JSONObject json)
            throws JSONException {

        // The documents are added in the order the javadoc gives, so list position, not a type
        // field, tells them apart. Each one is a File with an empty subtitle and metadata flagged
        // as preloaded.
        String apiVersion = SysUtils.getApiVersion(context);

        DocumentSet docset = new DocumentSet();
        JSONObject obj;
        // href, id and name are required in both layouts; legacy reads them as "@href", "@id" and
        // a wrapped name inside "documentset".
        if (apiVersion.equals("2")) {
            obj = json;
            docset.href = obj.getString("href");
            docset.id = obj.getString("id");
            docset.name = obj.getString("name");
        } else {
            obj = json.getJSONObject("documentset");
            docset.href = obj.getString("@href");
            docset.id = obj.getString("@id");
            docset.name = obj.getJSONObject("name").getString("#");
        }

        // Cleared first so that the docs list holds only the entries of this response.
        docset.docs.clear();

        // Each document is read with parseBaseItem, which needs href and id under the shared key
        // names it sets itself.
        if (obj.has("offer")) {
            JSONObject offerJSON = obj.getJSONObject("offer");
            File f = (File) parseBaseItem(null, offerJSON, BaseItem.TYPE_FILE);
            f.listSubTitle = "";
            f.preloadedMetaData = true;
            docset.docs.add(f);
        }

        if (obj.has("confirm")) {
            JSONObject confirmJSON = obj.getJSONObject("confirm");
            File f = (File) parseBaseItem(null, confirmJSON, BaseItem.TYPE_FILE);
            f.listSubTitle = "";
            f.preloadedMetaData = true;
            docset.docs.add(f);
        }

        // optJSONArray returns null for an object value, which selects the object branch without
        // throwing.
        if (obj.has("delivery")) {
            // the legacy layout sends several entries as an array, of which the first is used
            JSONObject deliveryJSON = obj.optJSONArray("delivery") != null
                    ? obj.getJSONArray("delivery").getJSONObject(0) : obj.getJSONObject("delivery");
            File f = (File) parseBaseItem(null, deliveryJSON, BaseItem.TYPE_FILE);
            f.listSubTitle = "";
            f.preloadedMetaData = true;
            docset.docs.add(f);
        }

        if (obj.has("deliveries")) {
            JSONArray deliveries = obj.getJSONArray("deliveries");
            JSONObject deliveryJSON = deliveries.getJSONObject(0); // only the first entry is used
            File f = (File) parseBaseItem(null, deliveryJSON, BaseItem.TYPE_FILE);
            f.listSubTitle = "";
            f.preloadedMetaData = true;
            docset.docs.add(f);
        }

        if (obj.has("invoice")) {
            // the legacy layout sends several entries as an array, of which the first is used
            JSONObject invoiceJSON = obj.optJSONArray("invoice") != null
                    ? obj.getJSONArray("invoice").getJSONObject(0) : obj.getJSONObject("invoice");
            File f = (File) parseBaseItem(null, invoiceJSON, BaseItem.TYPE_FILE);
            f.listSubTitle = "";
            f.preloadedMetaData = true;
            docset.docs.add(f);
        }

        if (obj.has("invoices")) {
            JSONArray invoices = obj.getJSONArray("invoices");
            JSONObject invoiceJSON = invoices.getJSONObject(0); // only the first entry is used
            File f = (File) parseBaseItem(null, invoiceJSON, BaseItem.TYPE_FILE);
            f.listSubTitle = "";
            f.preloadedMetaData = true;
            docset.docs.add(f);
        }

        if (obj.has("creditnote")) {
            JSONObject creditnoteJSON = obj.getJSONObject("creditnote");
            File f = (File) parseBaseItem(null, creditnoteJSON, BaseItem.TYPE_FILE);
            f.listSubTitle = "";
            f.preloadedMetaData = true;
            docset.docs.add(f);
        }

        return docset;
    }

    /**
     * Sorts messages into element, calculation and U-value lists. Version 2 expects the top-level
     * array that parseJsonResponse stored under "array", with a "topic" and "text" on each entry;
     * entries with another topic are ignored, and a missing topic or text throws JSONException.
     */
    public Messages parseMessages(JSONObject json) throws JSONException {
        Messages messages = new Messages();
        String apiVersion = SysUtils.getApiVersion(context);
        if (apiVersion.equals("2")) {
            JSONArray messagesJson = json.getJSONArray("array");
            for (int i = 0; i < messagesJson.length(); i++) {
                // The three topic checks are independent ifs, so an entry whose topic matches none
                // of them is skipped rather than rejected.
                if (messagesJson.getJSONObject(i).getString("topic").equals("element")) {
                    messages.elementmsgs.add(messagesJson.getJSONObject(i).getString("text"));
                }
                if (messagesJson.getJSONObject(i).getString("topic").equals("calculation")) {
                    messages.calculationmsgs.add(messagesJson.getJSONObject(i).getString("text"));
                }
                if (messagesJson.getJSONObject(i).getString("topic").equals("uvalue")) {
                    messages.uvaluemsgs.add(messagesJson.getJSONObject(i).getString("text"));
                }
            }
        } else {
            // Legacy messages are read one group at a time; each group is optional, but the
            // "messages" object itself is required.
            messages = parseMessages(json, messages, "calculationmsgs");
            messages = parseMessages(json, messages, "elementmsgs");
            messages = parseMessages(json, messages, "uvaluemsgs");
        }

        return messages;
    }

    /**
     * Appends the "#" text of every message in one legacy group to the list named by the key; an
     * unknown key adds nothing. It returns the same Messages object it was given.
     */
    private Messages parseMessages(JSONObject json, Messages messages, String key)
            throws JSONException {
        // A missing "messages" object throws JSONException to the caller; a missing group is
        // skipped.
        if (json.getJSONObject("messages").has(key)) {
            try {
                // Any exception in the array form, including a single message sent as an object,
                // switches to the single-object read in the catch. If the array form failed
                // partway, entries already added stay in the list and the fallback then throws.
                JSONArray messagesJSON = json.getJSONObject("messages").getJSONObject(key).getJSONArray("message");
                for (int i = 0; i < messagesJSON.length(); i++) {
                    if (key.equals("calculationmsgs")) {
                        messages.calculationmsgs.add(messagesJSON.getJSONObject(i).getJSONObject("text").
                                getString("#"));
                    }
                    if (key.equals("elementmsgs")) {
                        messages.elementmsgs.add(messagesJSON.getJSONObject(i).getJSONObject("text").
                                getString("#"));
                    }
                    if (key.equals("uvaluemsgs")) {
                        messages.uvaluemsgs.add(messagesJSON.getJSONObject(i).getJSONObject("text").
                                getString("#"));
                    }
                }
            } catch (Exception e) {
                // a single message is sent as an object instead of an array
                JSONObject messageJSON = json.getJSONObject("messages").getJSONObject(key).getJSONObject("message");
                // The single message's text is routed to its list by the same key comparison as in
                // the loop.
                if (key.equals("calculationmsgs")) {
                    messages.calculationmsgs.add(messageJSON.getJSONObject("text").getString("#"));
                }
                if (key.equals("elementmsgs")) {
                    messages.elementmsgs.add(messageJSON.getJSONObject("text").getString("#"));
                }
                if (key.equals("uvaluemsgs")) {
                    messages.uvaluemsgs.add(messageJSON.getJSONObject("text").getString("#"));
                }
            }
        }
        return messages;
    }

    /**
     * Returns the folder itself, so the first entry of parseProjects is the folder being listed.
     */
    private BaseItem newBackButton(Folder f) {
        return f;
    }
}
