package bririlin.schuecalmobileapp.disto;

import java.util.Locale;

/**
 * One distance reading of the DISTO.
 */
public class DistoMeasurement {

    /**
     * The distance in metres with three decimals and a dot, e.g. "1.234".
     */
    public String m_Distance = "";

    public DistoMeasurement(float distanceInMeters) {
        m_Distance = String.format(Locale.US, "%.3f", distanceInMeters);
    }
}
