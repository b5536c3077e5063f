/*
 * Maps a fixed set of lower-case server terms to string resources and looks each term up without
 * regard to case. A term missing from the map comes back unchanged, so a state it does not know
 * still appears, untranslated.
 */
package bririlin.schuecalmobileapp.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import bririlin.schuecalmobileapp.R;

/**
 * Turns the server's terms (action names, project states) into the app's strings. A term it
 * does not know is returned as it is.
 */
public class LocalizationHandler {

    /**
     * Created on the first getInstance call and then kept; later calls ignore their context
     * argument.
     */
    private static LocalizationHandler instance;

    private final Context context;
    private final Map<String, Integer> terms = new HashMap<>();

    private LocalizationHandler(Context context) {
        // The application context is kept, so the singleton holds no reference to an activity.
        this.context = context.getApplicationContext();
        terms.put("calculation", R.string.calculation);
        terms.put("bulklist", R.string.action_bulklist);
        terms.put("messages", R.string.messages);
        terms.put("inquiry", R.string.state_inquiry);
        terms.put("offer", R.string.state_offer);
        terms.put("order", R.string.state_order);
        terms.put("delivery", R.string.state_delivery);
        terms.put("invoice", R.string.state_invoice);
        terms.put("completed", R.string.state_completed);
    }

    public static LocalizationHandler getInstance(Context context) {
        if (instance == null) {
            instance = new LocalizationHandler(context);
        }
        return instance;
    }

    public String localize(String term) {
        if (term == null) {
            return null;
        }
        // Lookup ignores case: "Offer" and "OFFER" both become "offer". Locale.ROOT keeps the
        // result free of locale rules such as the Turkish dotless i.
        Integer resId = terms.get(term.toLowerCase(Locale.ROOT));
        return resId != null ? context.getString(resId) : term;
    }
}
