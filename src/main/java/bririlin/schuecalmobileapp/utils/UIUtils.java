/*
 * Static UI helpers for date formatting, filling a TextView, and dialogs that report the user's
 * choice through a callback. A single progress dialog is tracked in a static field, so calls to
 * showProgressDialog and dismissProgressDialog must be paired: a second show is ignored until the
 * first is dismissed. The date formatters are shared SimpleDateFormat instances, which are not
 * thread-safe, so formatting must stay on one thread such as the UI thread. The OK, text-input and
 * two-button dialogs ignore touches outside them.
 */
package bririlin.schuecalmobileapp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import rx.functions.Action1;

import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.model.Address;

public class UIUtils {
    /**
     * Holds the progress dialog currently shown, or null; every caller in the process shares it.
     */
    private static ProgressDialog loadingIndicator;
    /**
     * Formats as day.month.year with 24-hour time, in the default locale and time zone; the short
     * form drops the time.
     */
    public static final SimpleDateFormat displayDateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    public static final SimpleDateFormat displayShortDateFormatter = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * The view must contain a TextView with viewId; otherwise findViewById returns null and
     * setText throws.
     */
    public static void fillText(View view, int viewId, String text) {
        TextView textView = (TextView)view.findViewById(viewId);
        textView.setText(text);
    }

    public static String formatDisplayDate(Date date) {
        return displayDateFormatter.format(date);
    }

    public static String formatDisplayShortDate(Date date) {
        return displayShortDateFormatter.format(date);
    }

    /**
     * Non-indeterminate dialogs use a horizontal bar with a max of 100, so progress is a
     * percentage. The user cannot cancel it, so only dismissProgressDialog closes it. If a dialog
     * already exists, it is left untouched, including its progress.
     */
    public static void showProgressDialog(Context context, String title, String message, boolean indeterminate, int progress) {
        if (loadingIndicator != null) {
            return;
        }

        loadingIndicator = new ProgressDialog(context);
        loadingIndicator.setTitle(title);
        loadingIndicator.setMessage(message);
        loadingIndicator.setIndeterminate(indeterminate);
        if (!indeterminate) {
            loadingIndicator.setMax(100);
            loadingIndicator.setProgress(progress);
        }

        loadingIndicator.setCancelable(false);
        loadingIndicator.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
        loadingIndicator.show();
    }

    /**
     * Clearing the field is what lets the next showProgressDialog create a new dialog.
     */
    public static void dismissProgressDialog() {
        if (loadingIndicator != null) {
            loadingIndicator.dismiss();
            loadingIndicator = null;
        }
    }

    /**
     * onEnd may be null. It receives true only when OK is pressed, not when the dialog is
     * dismissed with the back key.
     */
    public static void showAlertDialogWithOkButton(String title, String message, Context context, final Action1<Boolean> onEnd) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onEnd != null) {
                    onEnd.call(true);
                }

                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * One listener handles both buttons, so it must compare which against BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    public static void showYesNoDialog(Context context, String title, String message, String positiveText, android.content.DialogInterface.OnClickListener onPressed) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder
            .setMessage(message)
            .setTitle(title)
            .setPositiveButton(positiveText, onPressed)
            .setNegativeButton(R.string.action_cancel, onPressed)
            .show();
    }

    /**
     * onEnd must not be null. It receives the text on OK or on Enter/Done in the field, and null
     * on Cancel.
     */
    public static void showAlertDialogWithTextInput(Context context, String title, String initialText, final Action1<String> onEnd) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        if (initialText != null) {
            input.setText(initialText);
            // Places the cursor after the initial text so typing appends to it.
            input.setSelection(input.getText().length());
        }
        builder.setView(input);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onEnd.call(input.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onEnd.call(null);
                dialog.cancel();
            }
        });

        final AlertDialog dlg = builder.show();
        dlg.setCanceledOnTouchOutside(false);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hardware Enter counts only on key down, so one press fires once. Returning false
                // lets the keyboard continue its default handling.
                if((event!=null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN)|| (actionId == EditorInfo.IME_ACTION_DONE)) {
                    onEnd.call(input.getText().toString());
                    dlg.dismiss();
                }
                return false;
            }
        });
    }

    /**
     * Pass -1 for title or message to omit it. onEnd must not be null; it receives true for the
     * positive button and false for the negative one.
     */
    public static void showAlertDialogWith2Buttons(Context context, int title, int message, int positiveText, int negativeText, final Action1<Boolean> onEnd) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != -1) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setPadding(40, 20, 40, 20);// in pixels (left, top, right, bottom)
            titleView.setTextColor(Color.BLACK);

            // custom text size
            titleView.setTextSize(20);

            builder.setCustomTitle(titleView);

        }

        if (message != -1)
            builder.setMessage(message);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onEnd.call(true);
                dialog.cancel();
            }
        });

        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onEnd.call(false);
                dialog.cancel();
            }
        });

        builder.show().setCanceledOnTouchOutside(false);
    }


    /**
     * Builds one line each for street, postal code with city, region, and country; i remembers the
     * last part written, so a newline follows only a line that has content. Example: street "Main
     * 1", postal "12345", city "Town", an empty region and country "DE" give "Main 1\n12345
     * Town\nDE".
     */
    public static String formatAddressToString(Address address){
        String returnString = "";
        int i =0;
        if (address.streetNr != null && !address.streetNr.equals("")){
            returnString += address.streetNr;
            i = 1;
        }
        if (i == 1){
            returnString += "\n";
        }
        if (address.postalcode != null && !address.postalcode.equals("")) {
            returnString += address.postalcode;
            i=2;
        }
        // The space is added even without a postal code, so a city on its own starts with a space.
        if (address.city != null && !address.city.equals("")){
            returnString += " " + address.city;
            i=2;
        }
        if (i == 2){
            returnString += "\n";
        }
        if (address.region != null && !address.region.equals("")){
            returnString += address.region;
            i=3;
        }
        // A region with no country after it leaves a trailing newline.
        if (i == 3){
            returnString += "\n";
        }
        if (address.country != null && !address.country.equals("")){
            returnString += address.country;
        }
        return returnString;
    }
}
