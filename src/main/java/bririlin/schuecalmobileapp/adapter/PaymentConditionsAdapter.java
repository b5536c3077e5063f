/*
 * Shows a list of payment conditions, one row each, with the days followed by " Tage" and the
 * deduction followed by " %". For example, 14 days with a deduction of 2 shows "14 Tage" and "2
 * %".
 */
package bririlin.schuecalmobileapp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.model.PaymentCondition;

public class PaymentConditionsAdapter extends BaseAdapter {
    Context mContext;
    /**
     * The inflater is static, so every new adapter replaces the one used by all instances.
     */
    private static LayoutInflater inflater;
    ArrayList<PaymentCondition> paymentConditions;

    public class Holder {
        TextView days , deduction;
    }

    public PaymentConditionsAdapter(Context context, ArrayList<PaymentCondition> paymentConditions) {
        mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.paymentConditions = paymentConditions;
    }

    @Override
    public int getCount() {
        return this.paymentConditions.size();
    }

    @Override
    public Object getItem(int position) {
        // This returns the position, not the PaymentCondition at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The Holder lives only for this call, and convertView is ignored, so every row is
        // inflated again.
        Holder holder=new Holder();
        View rowView;
        rowView = inflater.inflate(R.layout.row_payment_condition, null);
        holder.days = (TextView) rowView.findViewById(R.id.txtPaymentConditionDays);
        holder.deduction = (TextView) rowView.findViewById(R.id.txtPaymentConditionDeduction);

        // A failure while setting the texts is only logged, and the row is returned with the
        // layout's default texts.
        try {
            holder.days.setText(this.paymentConditions.get(position).days + " Tage");
            holder.deduction.setText(this.paymentConditions.get(position).deduction + " %");
        } catch (Exception e) {
            Log.e("CustomItemsAdapter", "Problem beim Laden der Items", e);
        }

        return rowView;
    }

}
