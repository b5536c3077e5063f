/*
 * A payment term made of days and a deduction; the constructor takes days first, then deduction.
 */
package bririlin.schuecalmobileapp.model;

import java.io.Serializable;

public class PaymentCondition implements Serializable {
    public double deduction;
    public int days;


    public PaymentCondition(int days, double deduction) {
        super();
        this.deduction = deduction;
        this.days = days;
    }
}
