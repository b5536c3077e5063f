/*
 * Checks how UIUtils.formatAddressToString joins address parts into lines, and how
 * SysUtils.checkOfflineAvailabilityProject shows or hides an image marker according to what
 * OfflineCache has marked. The marker helper reduces the view to one int: the drawable's resource
 * id when the view is visible, otherwise View.GONE.
 */
package bririlin.schuecalmobileapp.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

import bririlin.schuecalmobileapp.AppTestBase;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.model.Address;
import bririlin.schuecalmobileapp.offline.OfflineCache;

/** The address lines and the offline marker of the project screen and the drawer. */
public class AddressAndOfflineMarkerTest extends AppTestBase {

    private static Address address(String street, String postalcode, String city, String region, String country) {
        Address address = new Address();
        address.streetNr = street;
        address.postalcode = postalcode;
        address.city = city;
        address.region = region;
        address.country = country;
        return address;
    }

    @Test
    public void addressLinesLeaveOutMissingParts() {
        // The street, then postcode and city on one line, then region and country, each on its own
        // line.
        assertEquals("Lindenweg 12\n79100 Freiburg\nBaden-Württemberg\nDE",
                UIUtils.formatAddressToString(address("Lindenweg 12", "79100", "Freiburg", "Baden-Württemberg", "DE")));
        // Null and empty parts are both left out, with no blank line in their place.
        assertEquals("79100 Freiburg\nDE", UIUtils.formatAddressToString(address(null, "79100", "Freiburg", "", "DE")));
        // With postcode empty and city null, the whole postcode and city line is dropped.
        assertEquals("Lindenweg 12\nBaden-Württemberg\nDE", UIUtils.formatAddressToString(address("Lindenweg 12", "", null, "Baden-Württemberg", "DE")));
        // An address with no parts set gives an empty string.
        assertEquals("", UIUtils.formatAddressToString(new Address()));
    }

    private int marker(int type, String id) {
        ImageView marker = new ImageView(context);
        SysUtils.checkOfflineAvailabilityProject(type, context, marker, id);
        // Robolectric's shadow reports which resource the drawable was created from.
        return marker.getVisibility() == View.VISIBLE ? shadowOf(marker.getDrawable()).getCreatedFromResId() : View.GONE;
    }

    @Test
    public void offlineMarkerShowsOnlyCachedElements() {
        OfflineCache cache = new OfflineCache(context);
        cache.markAsCached("Projekte:Neubau Krüger");
        // Types 0 and 1 both show the complete marker for an id marked as cached.
        assertEquals(R.mipmap.download_complete, marker(0, "Projekte:Neubau Krüger"));
        assertEquals(R.mipmap.download_complete, marker(1, "Projekte:Neubau Krüger"));
        // Neither a prefix of the cached id nor a longer id beneath it counts as cached.
        assertEquals(View.GONE, marker(0, "Projekte:Neubau"));
        assertEquals(View.GONE, marker(1, "Projekte:Neubau Krüger:Pos. 1 Wohnzimmer"));
        // After clear, the same id shows no marker.
        cache.clear();
        assertEquals(View.GONE, marker(1, "Projekte:Neubau Krüger"));
    }
}
