package bririlin.schuecalmobileapp.offline;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * This helper class manages user specific information about personal offline caches
 */
public class OfflineCache {

    /**
     * FULL means the id was stored through markAsCached; otherwise NONE is returned.
     */
    public enum CacheState {
        FULL, PARTIAL, NONE
    }

    private Context context;

    public OfflineCache(Context context) {
        this.context = context;
    }

    /**
     * Marks an item as cached when all details are available offline
     */
    public void markAsCached(String id) {
        SysUtils.logDebug("Marking \"" + id + "\" as cached");

        // Reads the whole stored list, appends and writes it back. There is no duplicate check, so
        // marking twice stores the id twice.
        JSONArray cachedIds = getCachedIds();
        cachedIds.put(id);
        SharedPreferences sharedPref = context.getSharedPreferences("Sch\u00fcCalUserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("SchueCalOfflineCache", cachedIds.toString());
        // commit() writes synchronously, so a following getCacheState already sees the new id.
        editor.commit();
    }

    /**
     * Removes all offline cached IDs
     */
    public void clear() {
        SharedPreferences sharedPref = context.getSharedPreferences("Sch\u00fcCalUserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Removes the key, so getCachedIds then yields an empty array and every id reports NONE.
        editor.remove("SchueCalOfflineCache");
        editor.commit();
    }

    /**
     * @return Returns a JSONArray of all cached IDs
     */
    private JSONArray getCachedIds() {
        SharedPreferences sharedPref = context.getSharedPreferences("Sch\u00fcCalUserData", Context.MODE_PRIVATE);
        String jsonString = sharedPref.getString("SchueCalOfflineCache", null);

        try {
            // A missing key gives an empty array; a stored string that fails to parse leads to
            // null.
            return jsonString != null ? new JSONArray(jsonString) : new JSONArray();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Checks if all details of the specifed item identified by id are available offline
     *
     * @param id             Project, Item or Folder ID to check
     * @param folderIsCached Defines whether a folder should be considered as cached
     * @return Returns the offline cache state of the item
     */
    public CacheState getCacheState(String id, boolean folderIsCached) {
        try {
            List<String> cachedIds = convertToList(getCachedIds());
            SysUtils.logDebug("Checking offline chache state of " + id + " in " + cachedIds);
            for (String cachedId : cachedIds) {
                // Exact, case-sensitive match, so a null id never matches and yields NONE.
                if (cachedId.equals(id)) {
                    return CacheState.FULL;
                }
            }


            if (folderIsCached) {
                // a folder holding a cached element: that element's id is the folder's id, a
                // colon and its name
                for (String cachedId : cachedIds) {
                    if (cachedId.startsWith(id + ":")) {
                        return CacheState.PARTIAL;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return CacheState.NONE;
    }

    /**
     * Converts a JSON array string to a java list
     */
    private List<String> convertToList(JSONArray jsonArray) throws JSONException {
        List<String> list = new ArrayList<String>();
        // Keeps the stored order, including any repeated ids.
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getString(i));
        }

        return list;
    }
}
