/*
 * Two license dates, expiration and trial end; both start null.
 */
package bririlin.schuecalmobileapp.model;

import java.io.Serializable;
import java.util.Date;

public class LicenseInfo implements Serializable {
    public Date expirationDate;
    public Date trialEnded;
}
