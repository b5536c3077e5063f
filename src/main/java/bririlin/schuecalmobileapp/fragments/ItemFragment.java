/*
 * Shows one item's details, loads its metadata from the server, and lets the user edit count,
 * measures and price, copy or delete the item, open its PDFs, documents, fields, surfaces and
 * messages, and fill a measure field from a Bluetooth distance reading. Each resume calls
 * getItemDataFromService, which parses the metadata, redraws it through fillItemData and then
 * chains loadMessages, whose result fillMessages displays. Editing starts with checkOutItem, which
 * stores an access token in token and switches to edit mode, and ends in saveItem and sendItem or
 * in revertItem, both of which send that token. Request bodies and responses use flat keys when
 * apiVersion is "2" and a nested shape with "item", "@href" and "#" otherwise. The toolbar menu,
 * the popup menu and the request callbacks all read and change the hidden-button flags and the
 * menu visibility, so the current button state depends on whichever callback ran last.
 */
package bririlin.schuecalmobileapp.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

import bririlin.schuecalmobileapp.ImageActivity;
import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.PDFActivity;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.configuration.Constants;
import bririlin.schuecalmobileapp.disto.DISTOtransfer;
import bririlin.schuecalmobileapp.disto.DistoBluetoothService;
import bririlin.schuecalmobileapp.disto.DistoMeasurement;
import bririlin.schuecalmobileapp.model.Action;
import bririlin.schuecalmobileapp.model.Article;
import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.model.Item;
import bririlin.schuecalmobileapp.service.CheckoutItemRequest;
import bririlin.schuecalmobileapp.service.DeleteItemRequest;
import bririlin.schuecalmobileapp.service.DuplicateItemRequest;
import bririlin.schuecalmobileapp.service.GetItemFieldsRequest;
import bririlin.schuecalmobileapp.service.GetItemMetaDataRequest;
import bririlin.schuecalmobileapp.service.GetPDFRequest;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.service.HttpRequest;
import bririlin.schuecalmobileapp.service.JSONUtils;
import bririlin.schuecalmobileapp.service.RevertItemRequest;
import bririlin.schuecalmobileapp.service.SaveItemRequest;
import bririlin.schuecalmobileapp.utils.PremiumVersionSwitcher;
import bririlin.schuecalmobileapp.utils.SysUtils;
import bririlin.schuecalmobileapp.utils.UIUtils;

/**
 * The fragment is its own listener for both the swipe-to-refresh layout and the "more actions"
 * popup, so a pull calls onRefresh and a popup choice calls onMenuItemClick.
 */
public class ItemFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Static, and set in newInstance and again in onCreate, so every instance shares the values
     * from the most recent call. The name list is also kept in the fragment arguments, so a
     * fragment recreated after the process was restarted reads all three again.
     */
    private static Context appContext;
    /**
     * Holds the item being shown. Its metaData is replaced after each successful load and save,
     * and fillItemData returns without drawing anything while item or metaData is null.
     */
    private Item item;
    /**
     * Root of the inflated layout. Every findViewById in this class goes through it, so it must be
     * set by onCreateView before any fill, edit or refresh method runs.
     */
    private View view;
    /**
     * giveNameForCopiedItem refuses a copy name that this list contains. ArrayList.contains uses
     * equals, so the match is exact and case-sensitive: "Pos1" blocks "Pos1" but not "pos1".
     */
    private static ArrayList<String> itemsNames;
    private static String apiVersion;

    private SwipeRefreshLayout swipeLayout;
    /**
     * Kept from onCreateView because fillItemData and addButton inflate rows after the view
     * already exists, for example after each reload.
     */
    private LayoutInflater inflater;
    /**
     * Null until onCreateOptionsMenu runs. The menu-backed hide helpers check for null, so calls
     * made before the menu exists do nothing, and onCreateOptionsMenu sets the initial state
     * again.
     */
    private Menu menu;
    /**
     * Emptied and refilled by fillItemData on each call, so it holds exactly one documents button.
     */
    private LinearLayout documentButtonContainer;
    /**
     * Set to false by a failed save. The next Cancel then only leaves edit mode locally and skips
     * the server revert, and the flag is set back to true.
     */
    private Boolean isLastSaveSuccessful = true;

    /**
     * Set by startTracking and stopTracking. While it is true, measureButton sends no command.
     */
    private boolean isTracking;
    private boolean isConnecting;
    /**
     * The last measure field that gained focus. It is not cleared when the field loses focus, so
     * Bluetooth readings and the recalculation before a save go to this field until another of the
     * four measure fields takes focus.
     */
    private TextView focusedTextField;

    /**
     * Request code passed with the coarse-location permission request in measureFieldClicked.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Access token from the most recent checkout response. saveItem/sendItem, revertItem and
     * deleteItemFromService send it, and it stays null until a checkout response has been parsed.
     */
    private String token;
    /**
     * A new switcher is created on every premium switch, and the field keeps a reference to it
     * while its callback is pending.
     */
    private PremiumVersionSwitcher premiumVersionSwitcher;

    /**
     * These three flags only affect the popup menu. showMoreActionsPopUp reads them when it builds
     * the menu, and hideEditButton and hideCopyButton only set them.
     */
    private Boolean isEditButtonHidden = false;
    private Boolean isCopyButtonHidden = false;
    private Boolean isMessagesButtonHidden = false;

    /**
     * Records which popup action led to the premium switch, so that its callback can continue with
     * that action afterwards.
     */
    private enum Actions {
        EDIT,
        COPY,
    }

    /**
     * Null until the first premium switch. In the switch callback, any value other than EDIT
     * continues with copyItem.
     */
    private ItemFragment.Actions currentAction;

    /**
     * new instance of Item fragment.
     *
     * @param item : item to display.
     */
    public static ItemFragment newInstance(Item item, ArrayList<String> items, Context appContext) {
        // The item goes through Bundle.putSerializable, so Item has to be Serializable for the
        // arguments to be saved and read back.
        ItemFragment fragment = new ItemFragment();
        Bundle args = new Bundle();
        args.putSerializable("item", item);
        fragment.setArguments(args);
        // The item and the name list travel in the arguments; context, API version and the name
        // list go into static fields.
        ItemFragment.appContext = appContext;
        ItemFragment.apiVersion = SysUtils.getApiVersion(appContext);
        ItemFragment.itemsNames = items;
        // A null list is replaced by an empty one, so the later contains check in
        // giveNameForCopiedItem works on an empty list instead of a null reference.
        if (items == null) {
            ItemFragment.itemsNames = new ArrayList<>();
        }
        args.putStringArrayList("itemsNames", ItemFragment.itemsNames);
        return fragment;
    }

    /**
     * A swipe reloads the whole item. The spinner stops when loadMessages or one of the error
     * paths calls setRefreshing(false).
     */
    @Override
    public void onRefresh() {
        getItemDataFromService();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This item usually has no metaData yet, so the first fillItemData in onCreateView draws
        // nothing and the fields are filled when onResume loads the data.
        item = (Item) getArguments().getSerializable("item");
        // After a process restart newInstance has not run, so the shared values are read here too.
        appContext = getContext();
        apiVersion = SysUtils.getApiVersion(appContext);
        itemsNames = getArguments().getStringArrayList("itemsNames");

        // The Bluetooth service is a shared singleton. It gets the context, then this fragment's
        // handler, then a connect call, in that order. onResume calls setup again so that messages
        // keep reaching this handler.
        DistoBluetoothService.getInstance().setupInitial(getContext());
        DistoBluetoothService.getInstance().setup(mHandler);
        DistoBluetoothService.getInstance().connectToConnectedDevices();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pending requests queued through HTTPHandler are cancelled before the new view is built.
        HTTPHandler.getInstance(getContext()).cancelAllPendingRequests();
        view = inflater.inflate(R.layout.fragment_item, container, false);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        this.inflater = inflater;
        fillItemData();
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((MainActivity) getActivity()).showFloatingActionButton();
        // In offline mode the Edit and Copy entries are flagged as hidden, so the popup leaves
        // them out, while the toolbar's More button stays visible.
        if(SysUtils.isOfflineMode(getContext())){
            hideEditButton(true);
            hideCopyButton(true);
        }else{
            hideEditButton(false);
            hideCopyButton(false);
        }
        // At this point menu is usually still null, so these two calls have no effect, and
        // onCreateOptionsMenu repeats them once the menu exists.
        hideSaveButton(true);
        hideCancelButton(true);
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Keeps an item measure and its raw-hole measure in step after one of the four edit fields
     * loses focus, by overwriting the other field of the pair. The raw height is height plus
     * bottom and top gaps, and the raw width is width plus twice the side gap. For example, width
     * 980 with side gap 10 gives a raw width of 1000. Going the other way subtracts the gaps: raw
     * height 2100 with bottom gap 20 and no top gap gives height 2080.
     */
    private void recalculateMeasures(TextView textField) {

        // The ids are read from the found views and compared with the id of the field passed in,
        // to decide which direction of the calculation runs.
        int heightFieldId = view.findViewById(R.id.txtItemHeightEdit).getId();
        int widthFieldId = view.findViewById(R.id.txtItemWidthEdit).getId();
        int rawHoleHeightFieldId = view.findViewById(R.id.txtMeasuresRawHoleHeightEdit).getId();
        int rawHoleWidthFieldId = view.findViewById(R.id.txtMeasuresRawHoleWidthEdit).getId();

        String height = ((TextView) view.findViewById(R.id.txtItemHeightEdit)).getText().toString();
        // An empty field counts as "0", so clearing the height and leaving its focus with gaps 10
        // and 15 writes 25 into the raw-hole height.
        if ("".equals(height)) {
            height = "0";
        }
        String width = ((TextView) view.findViewById(R.id.txtItemWidthEdit)).getText().toString();
        if ("".equals(width)) {
            width = "0";
        }
        String rawHeight = ((TextView) view.findViewById(R.id.txtMeasuresRawHoleHeightEdit)).getText().toString();
        if ("".equals(rawHeight)) {
            rawHeight = "0";
        }
        String rawWidth = ((TextView) view.findViewById(R.id.txtMeasuresRawHoleWidthEdit)).getText().toString();
        if ("".equals(rawWidth)) {
            rawWidth = "0";
        }

        // A gap the item lacks counts as 0 in the reverse calculations below.
        double gapbottom = 0.0;
        double gaptop = 0.0;
        double gapside = 0.0;
        if (this.item.metaData.gapbottom != null) {
            gapbottom = this.item.metaData.gapbottom;
        }
        if (this.item.metaData.gaptop != null) {
            gaptop = this.item.metaData.gaptop;
        }
        if (this.item.metaData.gapside != null) {
            gapside = this.item.metaData.gapside;
        }

        if (textField.getId() == heightFieldId) {
            // All four fields go through customParseDouble: decimals are read, and text it cannot
            // parse counts as 0. Math.round turns the sum into a whole number, so 1000 + 10.4 + 15
            // shows as 1025.
            if (this.item.metaData.gapbottom != null && this.item.metaData.gaptop != null) {
                // The forward height calculation needs both vertical gaps. With only one of them
                // present, the raw-hole height field is left as it was.
                UIUtils.fillText(view, R.id.txtMeasuresRawHoleHeightEdit, "" + (Math.round(JSONUtils.customParseDouble(height) + gapbottom + gaptop)));
            }
        }

        // The side gap is added twice, once for each side: width 1200 with side gap 12.5 gives
        // 1225 after rounding.
        if (textField.getId() == widthFieldId) {
            if (this.item.metaData.gapside != null) {
                UIUtils.fillText(view, R.id.txtMeasuresRawHoleWidthEdit, "" + (Math.round(JSONUtils.customParseDouble(width) + gapside * 2)));
            }
        }

        // The reverse calculations have no null check. A missing gap has already been turned into
        // 0 above, so raw height 2000 with no gaps gives height 2000.
        if (textField.getId() == rawHoleHeightFieldId) {
            UIUtils.fillText(view, R.id.txtItemHeightEdit, "" + (Math.round(JSONUtils.customParseDouble(rawHeight) - gapbottom - gaptop)));
        }

        // Raw width 1025 with side gap 12.5 gives 1025 − 25 = 1000.
        if (textField.getId() == rawHoleWidthFieldId) {
            UIUtils.fillText(view, R.id.txtItemWidthEdit, "" + (Math.round(JSONUtils.customParseDouble(rawWidth) - gapside * 2)));
        }
    }

    /**
     * Redraws the whole screen from item.metaData. It runs after each load, after each switch
     * between edit and display mode, and on view creation. Dynamic lists are emptied with
     * removeAllViews before they are refilled, and listeners are set again, so repeated calls do
     * not add duplicate rows.
     */
    private void fillItemData() {
        if (item != null && item.metaData != null) {

            SysUtils.logDebug("filling in item meta data");

            UIUtils.fillText(view, R.id.txtItemName, item.metaData.name);
            UIUtils.fillText(view, R.id.txtItemDescription, item.metaData.description);
            UIUtils.fillText(view, R.id.txtItemCount, "" + item.metaData.count);
            UIUtils.fillText(view, R.id.txtItemHeight, "" + item.metaData.height);
            UIUtils.fillText(view, R.id.txtItemWidth, "" + item.metaData.width);
            // The four measure edit fields share one pattern: gaining focus makes the field the
            // target for Bluetooth readings and for the recalculation before a save, and losing
            // focus recalculates its partner field.
            view.findViewById(R.id.txtItemHeightEdit).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        focusedTextField = (TextView) v;
                    } else {
                        recalculateMeasures((TextView) v);
                    }
                }
            });
            view.findViewById(R.id.txtItemWidthEdit).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        focusedTextField = (TextView) v;
                    } else {
                        recalculateMeasures((TextView) v);
                    }
                }
            });
            view.findViewById(R.id.txtMeasuresRawHoleHeightEdit).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        focusedTextField = (TextView) v;
                    } else {
                        recalculateMeasures((TextView) v);
                    }
                }
            });
            view.findViewById(R.id.txtMeasuresRawHoleWidthEdit).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        focusedTextField = (TextView) v;
                    } else {
                        recalculateMeasures((TextView) v);
                    }
                }
            });

            // String concatenation turns a null gap into the text "null". The visibility checks
            // below hide those views whenever the value is null.
            UIUtils.fillText(view, R.id.txtMeasuresGapBottom, "" + item.metaData.gapbottom);
            UIUtils.fillText(view, R.id.txtMeasuresGapTop, "" + item.metaData.gaptop);
            UIUtils.fillText(view, R.id.txtMeasuresGapSide, "" + item.metaData.gapside);
            UIUtils.fillText(view, R.id.txtMeasuresRawHoleHeight, "" + item.metaData.gapholeheight);
            UIUtils.fillText(view, R.id.txtMeasuresRawHoleWidth, "" + item.metaData.gapholewidth);

            // For each gap or raw-hole value, a present value shows its title and the section
            // heading, and a missing one hides its title and value. The heading is hidden further
            // down only when all five are missing.
            if (item.metaData.gapbottom == null) {
                view.findViewById(R.id.measuresGapBottomTitle).setVisibility(View.GONE);
                view.findViewById(R.id.txtMeasuresGapBottom).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.measuresGapBottomTitle).setVisibility(View.VISIBLE);
                view.findViewById(R.id.buildingShellDimensionsTitle).setVisibility(View.VISIBLE);
            }

            if (item.metaData.gaptop == null) {
                view.findViewById(R.id.measuresGapTopTitle).setVisibility(View.GONE);
                view.findViewById(R.id.txtMeasuresGapTop).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.measuresGapTopTitle).setVisibility(View.VISIBLE);
                view.findViewById(R.id.buildingShellDimensionsTitle).setVisibility(View.VISIBLE);
            }

            if (item.metaData.gapside == null) {
                view.findViewById(R.id.measuresGapSideTitle).setVisibility(View.GONE);
                view.findViewById(R.id.txtMeasuresGapSide).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.measuresGapSideTitle).setVisibility(View.VISIBLE);
                view.findViewById(R.id.buildingShellDimensionsTitle).setVisibility(View.VISIBLE);
            }

            // A missing raw-hole value also hides its edit field. showEditMode calls fillItemData
            // last, so this hides the field again after edit mode has made it visible.
            if (item.metaData.gapholeheight == null) {
                view.findViewById(R.id.measuresRawHoleHeightTitle).setVisibility(View.GONE);
                view.findViewById(R.id.txtMeasuresRawHoleHeight).setVisibility(View.GONE);
                view.findViewById(R.id.txtMeasuresRawHoleHeightEdit).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.measuresRawHoleHeightTitle).setVisibility(View.VISIBLE);
                view.findViewById(R.id.buildingShellDimensionsTitle).setVisibility(View.VISIBLE);
            }

            if (item.metaData.gapholewidth == null) {
                view.findViewById(R.id.measuresRawHoleWidthTitle).setVisibility(View.GONE);
                view.findViewById(R.id.txtMeasuresRawHoleWidth).setVisibility(View.GONE);
                view.findViewById(R.id.txtMeasuresRawHoleWidthEdit).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.measuresRawHoleWidthTitle).setVisibility(View.VISIBLE);
                view.findViewById(R.id.buildingShellDimensionsTitle).setVisibility(View.VISIBLE);
            }

            // The heading is hidden only when all five values are null. A single present value
            // anywhere has already made it visible above.
            if (item.metaData.gapbottom == null && item.metaData.gaptop == null && item.metaData.gapside == null && item.metaData.gapholeheight == null && item.metaData.gapholewidth == null) {
                view.findViewById(R.id.buildingShellDimensionsTitle).setVisibility(View.GONE);
            }

            // Price display is a setting read through SysUtils. When it is on, a missing
            // calculated or fixed price is shown as empty text instead of "null".
            if (SysUtils.isDisplayItemPrice(getContext())) {
                view.findViewById(R.id.calculatedPriceLabel).setVisibility(View.VISIBLE);
                view.findViewById(R.id.txtItemPriceCalculated).setVisibility(View.VISIBLE);

                view.findViewById(R.id.txtItemPriceLabel).setVisibility(View.VISIBLE);
                view.findViewById(R.id.txtItemPrice).setVisibility(View.VISIBLE);

                if (item.metaData.costingsCalculated != null) {
                    UIUtils.fillText(view, R.id.txtItemPriceCalculated, item.metaData.costingsCalculated);
                } else {
                    UIUtils.fillText(view, R.id.txtItemPriceCalculated, "");
                }

                if (item.metaData.costingsFixedPrice != null) {
                    UIUtils.fillText(view, R.id.txtItemPrice, item.metaData.costingsFixedPrice);
                } else {
                    UIUtils.fillText(view, R.id.txtItemPrice, "");
                }
            } else {
                view.findViewById(R.id.calculatedPriceLabel).setVisibility(View.GONE);
                view.findViewById(R.id.txtItemPriceCalculated).setVisibility(View.GONE);

                view.findViewById(R.id.txtItemPriceLabel).setVisibility(View.GONE);
                view.findViewById(R.id.txtItemPrice).setVisibility(View.GONE);
            }

            if (item.metaData.system != null) {
                UIUtils.fillText(view, R.id.txtItemSystem, item.metaData.system.name);
            } else {
                view.findViewById(R.id.txtItemSystem).setVisibility(View.GONE);
            }


            // The last-changed line is written only when both the date and the user are present.
            // Otherwise the view keeps whatever text it had before.
            if (item.metaData.lastChanged != null && item.metaData.lastChangedBy != null) {
                UIUtils.fillText(view, R.id.txtItemLastChanged, UIUtils.formatDisplayDate(item.metaData.lastChanged) + " (" + item.metaData.lastChangedBy + ")");
            }

            if (item.metaData.uvalue != null) {
                UIUtils.fillText(view, R.id.txtUValueValue, item.metaData.uvalue);
            } else {
                view.findViewById(R.id.txtUValueValue).setVisibility(View.GONE);
            }

            // The coatings button gets its label here. Whether it is visible is decided further
            // down by whether the item has any fields.
            UIUtils.fillText(view.findViewById(R.id.btnCoatings), R.id.txtActionName, getString(R.string.surfaces_and_colors));
            view.findViewById(R.id.btnCoatings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The surfaces screen replaces this one in content_frame and is pushed on the
                    // back stack under "coatings", so Back returns here.
                    android.support.v4.app.FragmentManager fragmentManager;
                    // create new fragment:
                    CoatingsFragment f = CoatingsFragment.newInstance(item.metaData.coatings);
                    //Begin the container from the Activity
                    fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // then we will replace the current framgent with the new instance of fragment.
                    transaction.replace(R.id.content_frame, f);
                    transaction.addToBackStack("coatings");
                    transaction.commit();
                }
            });

            // Index 1 and 2 are read, so more than two actions are required. Both buttons are set
            // to GONE, so bulk list and calculation reach the user through the popup menu, which
            // calls the same generatePDF. Index 0 is the messages link read by loadMessages.
            if (item.metaData.actions.size() > 2) {
                view.findViewById(R.id.btnBulklist).setVisibility(View.GONE);
                UIUtils.fillText(view.findViewById(R.id.btnBulklist), R.id.txtActionName, item.metaData.actions.get(1).title);
                view.findViewById(R.id.btnBulklist).findViewById(R.id.divline).setVisibility(View.GONE);
                view.findViewById(R.id.btnBulklist).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        generatePDF(item.metaData.actions.get(1));
                    }
                });

                view.findViewById(R.id.btnCalculation).setVisibility(View.GONE);
                UIUtils.fillText(view.findViewById(R.id.btnCalculation), R.id.txtActionName, item.metaData.actions.get(2).title);
                view.findViewById(R.id.btnCalculation).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        generatePDF(item.metaData.actions.get(2));
                    }
                });
            }

            // Each field becomes one tappable row. A tap loads that field's JSON and opens
            // FieldFragment. With no fields, the fields card and the coatings button are hidden.
            if (item.metaData.fields.size() > 0) {
                view.findViewById(R.id.btnCoatings).setVisibility(View.VISIBLE);
                LinearLayout parent = (LinearLayout) view.findViewById(R.id.containerItemFields);
                parent.removeAllViews();
                for (final BaseItem field : item.metaData.fields) {
                    Log.d("SchüCal", "*** field.href: " + field.href);
                    View row = inflater.inflate(R.layout.row_action_button, null);
                    ((TextView) row.findViewById(R.id.txtActionName)).setText(field.name);
                    parent.addView(row);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UIUtils.showProgressDialog(getActivity(), ItemFragment.this.getString(R.string.loading_dialog_title_generic), ItemFragment.this.getString(R.string.loading_field), true, 0);
                            // The href is URL-encoded as a whole, and each "%2F" is then turned
                            // back into "/" so that path separators survive while other characters
                            // stay encoded.
                            String encodedUrl = HTTPHandler.getInstance().urlEncode(field.href).replace("%2F", "/");
                            final String url = HTTPHandler.getInstance().prepareApiEndpointUri(encodedUrl);
                            Log.d("SchüCal", "*** url: " + url);
                            GetItemFieldsRequest httpRequest = new GetItemFieldsRequest(false, getContext(), url, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    SysUtils.logDebug(response);
                                    UIUtils.dismissProgressDialog();
                                    ItemFragment.this.showField(response);
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    UIUtils.dismissProgressDialog();
                                    // The error dialog shows the requested URL as its message.
                                    SysUtils.showDialog(getContext(), ItemFragment.this.getString(R.string.error), url);
                                    SysUtils.logError("", error);
                                }
                            });
                            HTTPHandler.getInstance().execute(httpRequest);
                        }
                    });
                }
            } else {
                view.findViewById(R.id.card_fields_container).setVisibility(View.GONE);
                view.findViewById(R.id.btnCoatings).setVisibility(View.GONE);
            }

            // Both images load in background tasks and are set when they finish. An image that
            // fails to load leaves the view as it was.
            loadIcon(view, item);
            loadBigImage(view, item);

            ((MainActivity) getActivity()).getSupportActionBar().setTitle(item.name);

            // populate document view
            documentButtonContainer = (LinearLayout) view.findViewById(R.id.containerDocumentsButton);
            // The container is emptied first because fillItemData runs many times, and exactly one
            // documents button should remain.
            documentButtonContainer.removeAllViews();
            // The label carries the number of files in parentheses, e.g. three files give the
            // documents string followed by " (3)".
            addButton(documentButtonContainer, ItemFragment.this.getString(R.string.documents) + " (" + item.metaData.files.size() + ")", "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDocuments();
                }
            });

            // The materials card appears only when there is at least one article and SysUtils
            // reports a build number of at least 5401. Otherwise it is hidden.
            if (item.metaData.additionalMaterials.size() > 0 && SysUtils.getSchuecalBuildNumber(appContext) >= 5401) {
                view.findViewById(R.id.card_additional_materials).setVisibility(View.VISIBLE);
                LinearLayout parent = (LinearLayout) view.findViewById(R.id.layout_fittings);
                parent.removeAllViews();
                // The image views are collected while rows are added, one per article in list
                // order, so images.get(i) belongs to additionalMaterials.get(i) in the loop below.
                ArrayList<ImageView> images = new ArrayList<>();
                for (Article article : item.metaData.additionalMaterials) {

                    RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.row_fittingitem, parent, false);
                    TextView textTitle = (TextView) row.findViewById(R.id.textTitle);
                    TextView textSubtitle = (TextView) row.findViewById(R.id.textSubtitle);
                    textTitle.setText(article.name);
                    textTitle.setTextColor(Color.BLACK);
                    textTitle.setTypeface(Typeface.DEFAULT);
                    // quantity is turned into text with toString, so each article needs a non-null
                    // quantity here.
                    textSubtitle.setText(getString(R.string.count) + ": " + article.quantity.toString());
                    parent.addView(row);

                    ImageView imageIcon = (ImageView) row.findViewById(R.id.imageIcon);
                    images.add(imageIcon);
                }
                // Icon loads start only after all rows exist, one background task per article.
                for (int i = 0; i < images.size(); i++) {
                    loadArticleIcon(images.get(i), item.metaData.additionalMaterials.get(i));
                }
            } else {
                view.findViewById(R.id.card_additional_materials).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches one article icon on a background thread and sets it on the main thread in
     * onPostExecute. On success the article is marked with preloadedImage, and a missing icon
     * falls back to the empty drawable.
     */
    private void loadArticleIcon(final ImageView rowView, final BaseItem baseItem) {
        new AsyncTask() {
            private Bitmap icon;

            @Override
            protected Object doInBackground(Object[] objects) {
                icon = HTTPHandler.getInstance().getIcon(baseItem);
                SysUtils.logDebug("fill item meta data for type: " + baseItem.type);
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // rowView is a final parameter, so this check only covers a null passed in.
                if (rowView == null) return;
                if (icon != null) {
                    baseItem.preloadedImage = true;
                    rowView.setImageBitmap(icon);
                } else {
                    rowView.setImageResource(R.drawable.empty);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Opens the loaded field JSON in a FieldFragment that replaces this one and goes on the back
     * stack without a name.
     */
    private void showField(JSONObject result) {
        android.support.v4.app.FragmentManager fragmentManager;
        // create new fragment:
        FieldFragment f = FieldFragment.newInstance(result, getContext());
        //Begin the container from the Activity
        fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // then we will replace the current framgent with the new instance of fragment.
        transaction.replace(R.id.content_frame, f);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Opens the item's file list in FilesFragment, pushed under "projectDocuments" so Back returns
     * here.
     */
    private void showDocuments() {
        FilesFragment f = FilesFragment.newInstance(item, false);

        //Begin the container from the Activity
        android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // then we will replace the current framgent with the new instance of fragment.
        transaction.replace(R.id.content_frame, f);
        transaction.addToBackStack("projectDocuments");
        transaction.commit();

    }

    /**
     * Inflates one action row, sets its label, and puts the given icon text in front of the fixed
     * chevron text in the indicator.
     */
    private void addButton(LinearLayout buttonContainer, String text, String icon, View.OnClickListener callback) {
        View button = inflater.inflate(R.layout.row_action_button, null);
        ((TextView) button.findViewById(R.id.txtActionName)).setText(text);
        ((TextView) button.findViewById(R.id.txtActionIndicator)).setText(icon + "{faw-chevron-right}");
        button.setOnClickListener(callback);
        buttonContainer.addView(button);
    }

    /**
     * Sets the messages label and the isMessagesButtonHidden flag used by the popup. The count is
     * the sum of the three message lists, with a null list counting 0, so 2 + 0 + 1 gives "(3)".
     * With no messages object, or a total of 0, the button stays hidden.
     */
    private void fillMessages() {
        View btnMessages = view.findViewById(R.id.btnMessages);
        // The button starts hidden on every call and is only made visible again when the total
        // count is above 0.
        btnMessages.setVisibility((View.GONE));
        isMessagesButtonHidden = true;
        if (this.item.metaData.messages != null) {
            int msgCount = 0;
            if (this.item.metaData.messages.calculationmsgs != null) {
                msgCount += this.item.metaData.messages.calculationmsgs.size();
            }
            if (this.item.metaData.messages.elementmsgs != null) {
                msgCount += this.item.metaData.messages.elementmsgs.size();
            }
            if (this.item.metaData.messages.uvaluemsgs != null) {
                msgCount += this.item.metaData.messages.uvaluemsgs.size();
            }
            ((TextView) btnMessages.findViewById(R.id.txtActionName)).setText(getString(R.string.messages) + " (" + msgCount + ")");
            if (msgCount == 0) {
                btnMessages.setVisibility((View.GONE));
                isMessagesButtonHidden = true;
            } else {
                btnMessages.setVisibility((View.VISIBLE));
                isMessagesButtonHidden = false;
            }
        }else{
            btnMessages.setVisibility((View.GONE));
            isMessagesButtonHidden = true;
        }

        // The click listener is set whether or not the button is visible, so it is ready as soon
        // as a later call shows the button.
        btnMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessages();
            }
        });
    }

    /**
     * Loads the small item icon in the background. Unlike loadArticleIcon, a missing icon leaves
     * the image view unchanged and sets no placeholder.
     */
    private void loadIcon(final View rowView, final Item item) {
        new AsyncTask() {
            private Bitmap icon;

            @Override
            protected Object doInBackground(Object[] objects) {
                icon = HTTPHandler.getInstance().getIcon(item);
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (rowView == null) return;
                if (icon != null) {
                    ImageView imgIcon = (ImageView) rowView.findViewById(R.id.imageViewItem);
                    imgIcon.setImageBitmap(icon);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Loads the large image at size 600. Only a loaded image becomes clickable, and a tap opens
     * ImageActivity with the encoded item id plus "?size=600" and the system name, or an empty
     * name when there is no system.
     */
    private void loadBigImage(final View rowView, final Item item) {
        new AsyncTask() {
            private Bitmap icon;

            @Override
            protected Object doInBackground(Object[] objects) {
                icon = HTTPHandler.getInstance().getImage(item, 600);
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (rowView == null) return;
                if (icon != null) {
                    ImageView imgIcon = (ImageView) rowView.findViewById(R.id.imgItemBigImage);
                    imgIcon.setImageBitmap(icon);
                    imgIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getActivity(), ImageActivity.class);

                            String url = HTTPHandler.getInstance().urlEncode(item.id);
                            i.putExtra("image-url", url + "?size=600");
                            i.putExtra("displayName", item.metaData.system != null ? "" + item.metaData.system.name : "");

                            getActivity().startActivity(i);
                        }
                    });
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Shows an action's PDF. In offline mode it first looks for a saved copy. Otherwise, or when
     * no copy exists, it downloads the PDF, stores it under the same name and shows it, so a
     * download made online can serve a later offline request.
     */
    private void generatePDF(final Action action) {

        // check if file is available locally first!
        if (SysUtils.isOfflineMode(getContext())) {
            // The local name is the href encoded with URLEncoder plus ".pdf", so "a/b" becomes
            // "a%2Fb.pdf" in the app's files directory.
            SysUtils.logDebug("checking for offline-availability of PDF");
            try {
                SysUtils.getGatewayInstance(getContext());
                String pdfName = URLEncoder.encode(action.href, "UTF-8") + ".pdf";
                SysUtils.logDebug("locating: " + pdfName);
                File pdfFile = new File(getContext().getFilesDir(), pdfName);
                SysUtils.logDebug("locating: " + pdfFile.getAbsolutePath());
                if (pdfFile.exists()) {
                    SysUtils.logDebug("file exists!");
                    showPDF(pdfName);
                    return;
                } else {
                    SysUtils.logDebug("file does not exist!");
                }
            } catch (UnsupportedEncodingException e) {
                // An encoding failure is only printed, and the method goes on to the download
                // below.
                e.printStackTrace();
            }
        }

        // In offline mode without a saved file, the method still goes on to the network download
        // below.
        UIUtils.showProgressDialog(getContext(), getString(R.string.loading_dialog_title_generic), getString(R.string.loading_dialog_message_generate_pdf), true, 0);
        // The path is encoded with each "%2F" turned back into "/", as for the field links.
        final String url = HTTPHandler.getInstance().prepareApiEndpointUri(HTTPHandler.getInstance().urlEncode(action.href).replace("%2F", "/"));
        SysUtils.logDebug("loading: " + url);
        GetPDFRequest httpRequest = new GetPDFRequest(getContext(), url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                // The progress dialog is dismissed before writing. An IOException therefore shows
                // the data error instead of the viewer.
                UIUtils.dismissProgressDialog();
                // The download is saved under the same encoded name that the offline check looks
                // for.
                try {
                    String pdfName = URLEncoder.encode(action.href, "UTF-8") + ".pdf";
                    File pdfFile = new File(getContext().getFilesDir(), pdfName);

                    SysUtils.logDebug("saving as: " + pdfFile);

                    // FileOutputStream replaces any earlier file of that name, and
                    // try-with-resources closes the stream even when the write fails.
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(pdfFile))) {
                        bos.write(response);
                        bos.flush();
                    }

                    SysUtils.logDebug("finished loading and saving pdf");

                    showPDF(pdfName);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    SysUtils.showErrorDialog(getString(R.string.error_data_message), getContext());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                UIUtils.dismissProgressDialog();
                SysUtils.showNetworkErrorDialog(error, getContext());
            }
        });
        HTTPHandler.getInstance().execute(httpRequest);
    }

    /**
     * Passes only the file name. Both paths that call this store the PDF in the app's files
     * directory under that name.
     */
    private void showPDF(String pdfName) {
        Intent intent = new Intent(getContext(), PDFActivity.class);
        intent.putExtra("PDFPath", pdfName);
        startActivity(intent);
    }

    /**
     * Hides the content and clears the title while loading, then GETs the item's metadata by its
     * encoded id. Success refills the screen, shows it again and continues with loadMessages. A
     * null response or a network error shows a dialog and stops the spinner, and on a network
     * error the content stays hidden.
     */
    private void getItemDataFromService() {
        view.findViewById(R.id.swipe_container).setVisibility(View.GONE);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("");
        UIUtils.showProgressDialog(getContext(), getString(R.string.please_wait), getString(R.string.loading_list_item), true, 0);

        final String url = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/items/") + HTTPHandler.getInstance().urlEncode(item.id);
        GetItemMetaDataRequest itemDataRequest = new GetItemMetaDataRequest(false, getContext(), url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                SysUtils.logDebug("GetItemMetaDataRequest::success");
                // A null result and a missing item share the error branch, which leaves
                // item.metaData unchanged.
                if (item != null && result != null) {
                    SysUtils.logDebug(result);
                    item.metaData = JSONUtils.getInstance(getContext()).parseItemMetaData(result);

                    // The href is read from the response only when the item has none yet. A
                    // JSONException is printed and leaves the href as it is at that point.
                    if (item.href == null) {
                        String apiVersion = SysUtils.getApiVersion(getContext());
                        try {
                            if (apiVersion.equals("2")) {
                                item.href = result.getString("href");
                            } else {
                                result = result.getJSONObject("item");
                                item.href = result.getString("@href");
                            }
                            item.href = result.getString("href");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // fillItemData runs before the content is shown again, so the user never sees
                    // half-filled views.
                    fillItemData();
                    view.findViewById(R.id.swipe_container).setVisibility(View.VISIBLE);
                    UIUtils.dismissProgressDialog();
                    // The first progress dialog is dismissed just before loadMessages opens its
                    // own, and loadMessages then stops the refresh spinner.
                    loadMessages();
                } else {
                    UIUtils.dismissProgressDialog();
                    SysUtils.showErrorDialog("Fehler beim Laden der Daten.", getContext());
                    swipeLayout.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SysUtils.logDebug("GetItemMetaDataRequest::error::" + error.getMessage());
                error.printStackTrace();
                SysUtils.showNetworkErrorDialog("Server Timeout -> " + url, getContext());
                swipeLayout.setRefreshing(false);
                UIUtils.dismissProgressDialog();
            }
        });
        HTTPHandler.getInstance(getContext()).execute(itemDataRequest);
    }

    /**
     * POSTs to the first action's link to get the item's messages, parses them into
     * item.metaData.messages and updates the messages button. With no actions there is no request,
     * and the button is hidden.
     */
    private void loadMessages() {
        UIUtils.showProgressDialog(getContext(), getString(R.string.please_wait), getString(R.string.loading_list_item), true, 0);
        if (this.item.metaData.actions != null && this.item.metaData.actions.size() >= 1) {
            final String link = this.item.metaData.actions.get(0).href;
            // An empty path to prepareApiEndpointUri gives the base URI, and the action's link is
            // appended with "/" kept unencoded.
            final String url = HTTPHandler.getInstance().prepareApiEndpointUri("") + HTTPHandler.getInstance().urlEncode(link).replace("%2F", "/");
            HttpRequest messagesRequest = new HttpRequest(false, getContext(), url, Request.Method.POST, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject result) {
                    SysUtils.logDebug("Load item Schuecal messages::success");
                    SysUtils.logDebug(result);
                    try {
                        // A parse or fill failure is only printed, and the spinner and dialog
                        // below still stop.
                        item.metaData.messages = JSONUtils.getInstance(getContext()).parseMessages(result);
                        fillMessages();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    swipeLayout.setRefreshing(false);
                    UIUtils.dismissProgressDialog();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    SysUtils.logDebug("Load item Schuecal messages::error::" + error.getMessage());
                    error.printStackTrace();
                    SysUtils.showNetworkErrorDialog("Server Timeout -> " + url, getContext());
                    swipeLayout.setRefreshing(false);
                    UIUtils.dismissProgressDialog();
                }
            });
            HTTPHandler.getInstance(getContext()).execute(messagesRequest);
        } else {
            view.findViewById(R.id.btnMessages).setVisibility(View.GONE);
            SysUtils.logDebug("no actions in item");
            swipeLayout.setRefreshing(false);
            UIUtils.dismissProgressDialog();
            swipeLayout.setRefreshing(false);
            UIUtils.dismissProgressDialog();
        }
    }

    /**
     * The More item has no return of its own after opening the popup. The later id checks do not
     * match it, so super decides the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_more) {
            showMoreActionsPopUp(item.getActionView());
        }

        // Cancel first closes the keyboard. After a successful or not yet attempted save it asks
        // the server to revert the checked-out item, and after a failed save it only returns to
        // display mode.
        if (item.getItemId() == R.id.action_cancel) {
            hideKeyBoard();
            if (isLastSaveSuccessful == true) {
                revertItem();
            } else {
                isLastSaveSuccessful = true;
                showNonEditMode();
            }
            return true;
        }

        // The partner field is brought up to date from the last focused measure field before
        // saveItem reads the values.
        if (item.getItemId() == R.id.action_save) {
            if (focusedTextField != null)
                recalculateMeasures(focusedTextField);
            saveItem();
            return true;
        }

        // The home arrow pops the back stack instead of calling super, and reports the event as
        // handled.
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
            SysUtils.logDebug("back button pressed in item fragment. popping back stack.");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void hideKeyBoard() {
        // This local view shadows the field and is whatever the activity has focused. With no
        // focused view there is nothing to hide.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Entry point for copying once the premium check has passed. The Edit and Copy flags are set
     * back to visible before confirmation. Only the positive button
     * (DialogInterface.BUTTON_POSITIVE) continues.
     */
    private void copyItem() {

        hideActionsButton(false);
        hideEditButton(false);
        hideCopyButton(false);

        UIUtils.showYesNoDialog(getContext(), getString(R.string.dialog_copy_title), getString(R.string.dialog_copy_message), getString(R.string.duplicate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    giveNameForCopiedItem();
                }
            }
        });
    }

    //-----Name for copied item dialog-----//
    private void giveNameForCopiedItem() {
        // A null name, as from a dismissed dialog, does nothing. A name already in itemsNames
        // shows an alert and copies nothing. Any other name builds the new href and id from the
        // original ones.
        Action1<String> callback = new Action1<String>() {
            @Override
            public void call(String name) {
                if (name != null) {
                    if (itemsNames.contains(name)) {
                        UIUtils.showAlertDialogWithOkButton(getString(R.string.position_name)+": "+name, getString(R.string.position_name_not_allowed), getContext(), null);
                    } else {
                        // Each new value is the prefix that SysUtils returns for the original href
                        // or id, joined to the new name with ":".
                        String hrefPrefix = SysUtils.getPartOfStringFromStartToLastColon(item.href);
                        String idPrefix = SysUtils.getPartOfStringFromStartToLastColon(item.id);

                        String href = hrefPrefix+":"+name;
                        String id = idPrefix+":"+name;

                        copyItem(name, href, id);
                    }
                }
            }
        };

        // The input dialog suggests the item name, a dash and the localized copy word as its hint.
        String hintText = item.name + "-" + getString(R.string.copy);
        UIUtils.showAlertDialogWithTextInput(getContext(), getString(R.string.position_name), hintText, callback);
    }

    /**
     * Sends the duplicate request for this item's encoded id, with the new href, id and name in
     * the body. Success leaves this screen by popping the back stack, and an error shows the
     * network dialog.
     */
    private void copyItem(String itemName, String href, String id) {

        UIUtils.showProgressDialog(getContext(), getString(R.string.please_wait), getString(R.string.loading_dialog_message_duplicating), true, 0);
        String itemID = HTTPHandler.getInstance().urlEncode(item.id);
        String url = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/items/duplicate/") + itemID;

        JSONObject requestBody = new JSONObject();
        try {
            // Version "2" sends flat href, id and name keys. Otherwise the values go into a nested
            // "item" object with "@href", "@id" and a name object holding "#".
            if (apiVersion.equals("2")) {
                requestBody.put("href", href);
                requestBody.put("id", id);
                requestBody.put("name", itemName);
            } else {
                JSONObject item = new JSONObject();
                requestBody.put("item", item);
                item.put("@href", href);
                item.put("@id", id);

                JSONObject name = new JSONObject();
                name.put("#", itemName);
                item.put("name", name);
            }
            // A JSONException while building the body is only printed, and the request is still
            // sent with whatever keys were added before it.
            SysUtils.logDebug(requestBody.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DuplicateItemRequest httpRequest =
                new DuplicateItemRequest(getContext(), requestBody, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        UIUtils.dismissProgressDialog();
                        SysUtils.logDebug("RESPONSE:"+response);
                        // A successful duplicate closes this screen instead of reloading it.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        UIUtils.dismissProgressDialog();
                        SysUtils.showNetworkErrorDialog(error, getContext());
                        error.printStackTrace();
                    }
                });
        HTTPHandler.getInstance().execute(httpRequest);

    }


    private void deleteItem() {

        // Deletion needs a positive answer in the confirmation dialog. Any other button does
        // nothing.
        UIUtils.showYesNoDialog(getContext(), getString(R.string.dialog_delete_position_title), getString(R.string.dialog_delete_position_message), getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deleteItemConfirmed();
                }
            }
        });

    }

    private void deleteItemConfirmed() {
        // Checks the item out first to obtain a token for the delete request, reusing the checkout
        // endpoint that editing uses.
        UIUtils.showProgressDialog(getContext(), getString(R.string.please_wait), getString(R.string.loading_dialog_message_checking_out), true, 0);
        String itemID = HTTPHandler.getInstance().urlEncode(item.id);
        String url = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/items/checkout/") + itemID;
        CheckoutItemRequest httpRequest =
                new CheckoutItemRequest(getContext(), url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject token) {
                        UIUtils.dismissProgressDialog();
                        SysUtils.logDebug(token);
                        try {
                            // The token sits at "access" for version "2" and at token → access →
                            // "#" otherwise. This overwrites any token from an earlier checkout.
                            if (apiVersion.equals("2")) {
                                ItemFragment.this.token = token.getString("access");
                            } else {
                                ItemFragment.this.token = token.getJSONObject("token").getJSONObject("access").getString("#");
                            }
                            // The delete runs only for a non-empty token. A JSONException skips
                            // it, leaving only a printed trace.
                            if (ItemFragment.this.token != null && ItemFragment.this.token.length() > 0) {
                                ItemFragment.this.deleteItemFromService();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        UIUtils.dismissProgressDialog();
                        SysUtils.showNetworkErrorDialog(error, getContext());
                        error.printStackTrace();
                    }
                });
        HTTPHandler.getInstance().execute(httpRequest);
    }

    /**
     * Deletes with the checkout token and pops back on success. An error dismisses the dialog and
     * shows the network error.
     */
    private void deleteItemFromService() {
        UIUtils.showProgressDialog(getContext(), getString(R.string.please_wait), getString(R.string.loading_dialog_message_checking_out), true, 0);
        String itemID = HTTPHandler.getInstance().urlEncode(item.id);
        // The delete goes to the same per-item URL as loading and saving. The request class
        // decides the HTTP method and how the token is sent.
        String url = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/items/") + itemID;
        DeleteItemRequest httpRequest =
                new DeleteItemRequest(token, getContext(), url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        UIUtils.dismissProgressDialog();
                        SysUtils.logDebug(response);
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        UIUtils.dismissProgressDialog();
                        SysUtils.showNetworkErrorDialog(error, getContext());
                        error.printStackTrace();
                    }
                });
        HTTPHandler.getInstance().execute(httpRequest);
    }

    /**
     * Reads the edit fields, stores count, height, width, raw-hole values and price in
     * item.metaData, builds the request body for the current API version, returns to display mode
     * and sends the body. Any exception while parsing or building shows the illegal-characters
     * dialog and keeps edit mode.
     */
    private void saveItem() {
        hideKeyBoard();
        SysUtils.logDebug("prepare item meta data for server update");
        // Empty measure fields count as "0", but an empty count becomes "1".
        String height = ((TextView) view.findViewById(R.id.txtItemHeightEdit)).getText().toString();
        if ("".equals(height)) {
            height = "0";
        }
        String width = ((TextView) view.findViewById(R.id.txtItemWidthEdit)).getText().toString();
        if ("".equals(width)) {
            width = "0";
        }
        String count = ((TextView) view.findViewById(R.id.txtItemCountEdit)).getText().toString();
        if ("".equals(count)) {
            count = "1";
        }
        String rawHeight = ((TextView) view.findViewById(R.id.txtMeasuresRawHoleHeightEdit)).getText().toString();
        if ("".equals(rawHeight)) {
            rawHeight = "0";
        }
        String rawWidth = ((TextView) view.findViewById(R.id.txtMeasuresRawHoleWidthEdit)).getText().toString();
        if ("".equals(rawWidth)) {
            rawWidth = "0";
        }
        String gapBottom = ((TextView) view.findViewById(R.id.txtMeasuresGapBottomEdit)).getText().toString();
        String gapTop = ((TextView) view.findViewById(R.id.txtMeasuresGapTopEdit)).getText().toString();
        String gapSide = ((TextView) view.findViewById(R.id.txtMeasuresGapSideEdit)).getText().toString();
        String itemPrice = ((TextView) view.findViewById(R.id.txtItemPriceEdit)).getText().toString();

        JSONObject requestBody = new JSONObject();
        try {
            // all three are parsed before any is stored: a refused save leaves the item's data as it was
            int newHeight = Integer.parseInt(height);
            // Integer.parseInt accepts only whole numbers, so a width of "12.5" or "1,200" throws,
            // shows the illegal-characters dialog and sends nothing.
            int newWidth = Integer.parseInt(width);
            this.item.metaData.count = Integer.parseInt(count);
            this.item.metaData.height = newHeight;
            this.item.metaData.width = newWidth;

            // Raw-hole values are stored only when the item already has them, and they are parsed
            // as decimals through customParseDouble, unlike height and width.
            if (this.item.metaData.gapholewidth != null) {
                this.item.metaData.gapholewidth = JSONUtils.customParseDouble(rawWidth);
            }
            if (this.item.metaData.gapholeheight != null) {
                this.item.metaData.gapholeheight = JSONUtils.customParseDouble(rawHeight);
            }
            // TODO: fill in gapbottom, top and side

            this.item.metaData.costingsFixedPrice = itemPrice;


            // The local JSONObject named item shadows the field, so this method reaches the field
            // through this.item.
            JSONObject item = new JSONObject();
            // Version "2" sends numbers under flat keys. The other shape wraps each value in an
            // object under "#" as a string, e.g. a count of 3 becomes {"#":"3"}.
            if (apiVersion.equals("2")) {
                requestBody.put("href", this.item.href);
                requestBody.put("id", this.item.id);
                requestBody.put("name", this.item.name);
                requestBody.put("quantity", this.item.metaData.count);

                JSONObject measures = new JSONObject();
                measures.put("height", this.item.metaData.height);
                measures.put("width", this.item.metaData.width);
                requestBody.put("measures", measures);

                JSONObject gapmeasures = new JSONObject();
                gapmeasures.put("holeheight", this.item.metaData.gapholeheight);
                gapmeasures.put("holewidth", this.item.metaData.gapholewidth);
                gapmeasures.put("gaptop", this.item.metaData.gaptop);
                gapmeasures.put("gapbottom", this.item.metaData.gapbottom);
                gapmeasures.put("gapside", this.item.metaData.gapside);
                requestBody.put("gapmeasures", gapmeasures);

                JSONObject costing = new JSONObject();
                costing.put("fixedprice", this.item.metaData.costingsFixedPrice);
                requestBody.put("costing", costing);
            } else {
                item.put("@href", this.item.href);
                item.put("@id", this.item.id);
                item.put("#", this.item.name);

                JSONObject countJson = new JSONObject();
                countJson.put("#", "" + this.item.metaData.count);
                item.put("count", countJson);

                JSONObject measures = new JSONObject();
                JSONObject heightJson = new JSONObject();
                heightJson.put("#", "" + this.item.metaData.height);
                measures.put("height", heightJson);
                JSONObject widthJson = new JSONObject();
                widthJson.put("#", "" + this.item.metaData.width);
                measures.put("width", widthJson);

                JSONObject gapmeasures = new JSONObject();
                JSONObject gapholeheight = new JSONObject();
                gapholeheight.put("#", "" + this.item.metaData.gapholeheight);
                gapmeasures.put("holeheight", gapholeheight);
                JSONObject gapholewidth = new JSONObject();
                gapholewidth.put("#", "" + this.item.metaData.gapholewidth);
                gapmeasures.put("holewidth", gapholewidth);
                JSONObject gaptop = new JSONObject();
                gaptop.put("#", "" + this.item.metaData.gaptop);
                gapmeasures.put("gaptop", gaptop);
                JSONObject gapbottom = new JSONObject();
                gapbottom.put("#", "" + this.item.metaData.gapbottom);
                gapmeasures.put("gapbottom", gapbottom);
                JSONObject gapside = new JSONObject();
                gapside.put("#", "" + this.item.metaData.gapside);
                gapmeasures.put("gapside", gapside);

                JSONObject costing = new JSONObject();
                JSONObject fixedprice = new JSONObject();
                fixedprice.put("#", this.item.metaData.costingsFixedPrice);
                costing.put("fixedprice", fixedprice);
                // TODO: calculated value?

                item.put("measures", measures);
                item.put("gapmeasures", gapmeasures);
                item.put("costing", costing);
                requestBody.put("item", item);
            }

        } catch (Exception e) {
            e.printStackTrace();
            SysUtils.showErrorDialog(getString(R.string.error_illegal_characters), getContext());
            return;
        }

        // Display mode is restored before sending. Its fillItemData redraws the values just stored
        // in item.metaData, and sendItem then hides the menu actions while the request runs.
        SysUtils.logDebug("done filling in item meta data");

        // default back to non-edit mode!
        ItemFragment.this.showEditMode(false);

        // send new item meta data to server!
        sendItem(requestBody);
    }

    private void sendItem(JSONObject requestBody) {
        SysUtils.logDebug("sending item meta data to server");
        SysUtils.logDebug(requestBody);
        // All menu actions are hidden while the save is in flight, so no second save, edit or copy
        // can start.
        hideActionsButton(true);
        hideEditButton(true);
        hideCopyButton(true);
        hideSaveButton(true);
        UIUtils.showProgressDialog(getContext(), getString(R.string.please_wait), getString(R.string.loading_dialog_saving_item), true, 0);
        String itemID = HTTPHandler.getInstance().urlEncode(item.id);
        String url = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/items/") + itemID;
        SaveItemRequest httpRequest =
                new SaveItemRequest(token, requestBody, getContext(), url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // A successful response clears the failed-save state, so the next Cancel
                        // goes back to reverting on the server.
                        isLastSaveSuccessful = true;

                        UIUtils.dismissProgressDialog();
                        // A non-null response replaces item.metaData with the server's version,
                        // and loadMessages then refreshes the messages and stops the spinner.
                        if (response != null) {
                            SysUtils.logDebug("sent item meta data and received response");
                            SysUtils.logDebug(response.toString());
                            ItemFragment.this.item.metaData = JSONUtils.getInstance(getContext()).parseItemMetaData(response);
                            loadMessages();

                            SysUtils.logDebug(response);
                        } else {
                            SysUtils.logDebug("sent item meta data but response was null");
                        }
                        hideSaveButton(true);
                        hideCancelButton(true);
                        hideActionsButton(false);
                        hideEditButton(false);
                        hideCopyButton(false);
                        ItemFragment.this.showEditMode(false);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed save returns to edit mode with Save and Cancel visible.
                        // showEditMode(true) copies the display texts, which hold the values just
                        // entered, back into the edit fields.
                        isLastSaveSuccessful = false;
                        UIUtils.dismissProgressDialog();
                        SysUtils.logDebug("received volley error while sending item meta data to server");
                        error.printStackTrace();
                        hideSaveButton(false);
                        hideCancelButton(false);
                        hideActionsButton(true);
                        hideEditButton(false);
                        hideCopyButton(false);
                        ItemFragment.this.showEditMode(true);
                        SysUtils.showNetworkErrorDialog(error, getContext());
                    }
                });
        HTTPHandler.getInstance().execute(httpRequest);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.item, menu);
        this.menu = menu;
        // set initial button states
        hideSaveButton(true);
        hideCancelButton(true);

        super.onCreateOptionsMenu(menu, inflater);
        final MenuItem actionMore = menu.findItem(R.id.action_more);
        // The More item is shown through its action view, so a click on that view is forwarded to
        // onOptionsItemSelected, where it opens the popup.
        actionMore.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(actionMore);
            }
        });

    }

    /**
     * The menu-backed helpers show or hide a toolbar item. They do nothing while the menu is null
     * or lacks that item.
     */
    private void hideSaveButton(boolean b) {
        if (menu != null && menu.findItem(R.id.action_save) != null) {
            menu.findItem(R.id.action_save).setVisible(!b);
        }
    }

    /**
     * Edit and Copy are popup entries, so hiding them only sets the flag that showMoreActionsPopUp
     * reads the next time it builds the menu.
     */
    private void hideEditButton(boolean b) {
        isEditButtonHidden = b;
    }

    private void hideCopyButton(boolean b) {
        isCopyButtonHidden = b;
    }

    private void hideCancelButton(boolean b) {
        if (menu != null && menu.findItem(R.id.action_cancel) != null) {
            menu.findItem(R.id.action_cancel).setVisible(!b);
        }
    }

    private void hideActionsButton(boolean b) {
        if (menu != null && menu.findItem(R.id.action_more) != null) {
            menu.findItem(R.id.action_more).setVisible(!b);
        }
    }

    private void switchToPremiumVersion() {
        // switch to Premium
        Action1<HashMap<String, Object>> callback = new Action1<HashMap<String, Object>>() {
            @Override
            public void call(HashMap<String, Object> stringObjectHashMap) {
                // After a successful switch the interrupted action continues: EDIT checks the item
                // out, and anything else copies it. A result that is not true does nothing
                // further.
                Boolean result = (Boolean) stringObjectHashMap.get("success");
                if (result) {
                    if (currentAction == Actions.EDIT) {
                        checkOutItem();
                    } else {
                        copyItem();
                    }
                }
            }
        };
        // The switcher receives the context and the callback. The callback is the only way this
        // fragment learns the result.
        premiumVersionSwitcher = new PremiumVersionSwitcher();
        premiumVersionSwitcher.switchToPremium(getContext(), callback);
    }

    /**
     * Checks the item out so that it can be edited. The menu actions are hidden during the
     * request, and a success stores the token and enters edit mode with only Save and Cancel
     * visible.
     */
    private void checkOutItem() {
        hideActionsButton(true);
        hideEditButton(true);
        hideCopyButton(true);
        UIUtils.showProgressDialog(getContext(), getString(R.string.please_wait), getString(R.string.loading_dialog_message_checking_out), true, 0);
        String itemID = HTTPHandler.getInstance().urlEncode(item.id);
        String url = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/items/checkout/") + itemID;
        CheckoutItemRequest httpRequest =
                new CheckoutItemRequest(getContext(), url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        UIUtils.dismissProgressDialog();
                        SysUtils.logDebug(result);
                        // A token parse failure is only printed. Edit mode is still entered, and
                        // token keeps its earlier value, which is null if no checkout has
                        // succeeded before.
                        try {
                            if (apiVersion.equals("2")) {
                                ItemFragment.this.token = result.getString("access");
                            } else {
                                ItemFragment.this.token = result.getJSONObject("token").getJSONObject("access").getString("#");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        hideSaveButton(false);
                        hideCancelButton(false);
                        hideActionsButton(true);
                        hideEditButton(true);
                        hideCopyButton(true);
                        showEditMode(true);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        UIUtils.dismissProgressDialog();
                        error.printStackTrace();
                        hideSaveButton(true);
                        hideCancelButton(true);
                        hideActionsButton(false);
                        hideEditButton(false);
                        hideCopyButton(false);

                        // HTTP_NOT_ACCEPTABLE is status 406, which this code shows as the item
                        // being locked. With no network response, as on a timeout, the general
                        // data error is shown.
                        if (error.networkResponse!=null && error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                            SysUtils.showDialog(getContext(), getString(R.string.error), getString(R.string.item_locked_no_editing));
                        } else {
                            SysUtils.showDataError(getContext(), error);
                        }

                    }
                });
        HTTPHandler.getInstance().execute(httpRequest);
    }

    /**
     * Switches between display and edit views. Entering edit mode copies the display texts into
     * the edit fields, and leaving it copies them back. Either way, fillItemData runs last and
     * rewrites the display texts from item.metaData, so after a revert the stored values show
     * again.
     */
    private void showEditMode(boolean b) {
        if (b) {
            // Copy runs before the visibility switch, so each edit field opens with the value
            // currently on screen.
            copyContent(R.id.txtItemCount, R.id.txtItemCountEdit);
            copyContent(R.id.txtItemWidth, R.id.txtItemWidthEdit);
            copyContent(R.id.txtItemHeight, R.id.txtItemHeightEdit);
            copyContent(R.id.txtMeasuresRawHoleHeight, R.id.txtMeasuresRawHoleHeightEdit);
            copyContent(R.id.txtMeasuresRawHoleWidth, R.id.txtMeasuresRawHoleWidthEdit);
            copyContent(R.id.txtItemPrice, R.id.txtItemPriceEdit);

            view.findViewById(R.id.txtItemCountEdit).setVisibility(View.VISIBLE);
            view.findViewById(R.id.txtItemHeightEdit).setVisibility(View.VISIBLE);
            view.findViewById(R.id.txtItemWidthEdit).setVisibility(View.VISIBLE);
            // The gap edit fields stay hidden while their display values stay visible, so gaps
            // cannot be edited. Only the raw-hole values change, through recalculation or direct
            // input.
            view.findViewById(R.id.txtMeasuresGapBottomEdit).setVisibility(View.GONE);
            view.findViewById(R.id.txtMeasuresGapTopEdit).setVisibility(View.GONE);
            view.findViewById(R.id.txtMeasuresGapSideEdit).setVisibility(View.GONE);
            view.findViewById(R.id.txtMeasuresRawHoleHeightEdit).setVisibility(View.VISIBLE);
            view.findViewById(R.id.txtMeasuresRawHoleWidthEdit).setVisibility(View.VISIBLE);
            view.findViewById(R.id.txtItemPriceEdit).setVisibility(View.VISIBLE);

            view.findViewById(R.id.txtItemCount).setVisibility(View.GONE);
            view.findViewById(R.id.txtItemHeight).setVisibility(View.GONE);
            view.findViewById(R.id.txtItemWidth).setVisibility(View.GONE);
            view.findViewById(R.id.txtMeasuresGapBottom).setVisibility(View.VISIBLE);
            view.findViewById(R.id.txtMeasuresGapTop).setVisibility(View.VISIBLE);
            view.findViewById(R.id.txtMeasuresGapSide).setVisibility(View.VISIBLE);
            view.findViewById(R.id.txtMeasuresRawHoleHeight).setVisibility(View.GONE);
            view.findViewById(R.id.txtMeasuresRawHoleWidth).setVisibility(View.GONE);
            view.findViewById(R.id.txtItemPrice).setVisibility(View.GONE);

            // The count field has no focus listener, so focusing it leaves focusedTextField as it
            // was.
            view.findViewById(R.id.txtItemCountEdit).requestFocus();
        } else {
            // Copying back includes the gap fields, whose edit views stay hidden in edit mode.
            copyContent(R.id.txtItemCountEdit, R.id.txtItemCount);
            copyContent(R.id.txtItemWidthEdit, R.id.txtItemWidth);
            copyContent(R.id.txtItemHeightEdit, R.id.txtItemHeight);
            copyContent(R.id.txtMeasuresRawHoleHeightEdit, R.id.txtMeasuresRawHoleHeight);
            copyContent(R.id.txtMeasuresRawHoleWidthEdit, R.id.txtMeasuresRawHoleWidth);
            copyContent(R.id.txtMeasuresGapBottomEdit, R.id.txtMeasuresGapBottom);
            copyContent(R.id.txtMeasuresGapTopEdit, R.id.txtMeasuresGapTop);
            copyContent(R.id.txtMeasuresGapSideEdit, R.id.txtMeasuresGapSide);
            copyContent(R.id.txtItemPriceEdit, R.id.txtItemPrice);
            showNonEditMode();
        }
        // This call also hides the raw-hole and gap views again when their values are null,
        // undoing the VISIBLE set above for those views.
        fillItemData();
    }

    /**
     * Shows only display views and restores the menu: More visible, Save and Cancel hidden, and
     * the Edit and Copy flags cleared so the popup offers them again.
     */
    void showNonEditMode() {
        view.findViewById(R.id.txtItemCountEdit).setVisibility(View.GONE);
        view.findViewById(R.id.txtItemHeightEdit).setVisibility(View.GONE);
        view.findViewById(R.id.txtItemWidthEdit).setVisibility(View.GONE);
        view.findViewById(R.id.txtMeasuresGapBottomEdit).setVisibility(View.GONE);
        view.findViewById(R.id.txtMeasuresGapTopEdit).setVisibility(View.GONE);
        view.findViewById(R.id.txtMeasuresGapSideEdit).setVisibility(View.GONE);
        view.findViewById(R.id.txtMeasuresRawHoleHeightEdit).setVisibility(View.GONE);
        view.findViewById(R.id.txtMeasuresRawHoleWidthEdit).setVisibility(View.GONE);
        view.findViewById(R.id.txtItemPriceEdit).setVisibility(View.GONE);

        view.findViewById(R.id.txtItemCount).setVisibility(View.VISIBLE);
        view.findViewById(R.id.txtItemHeight).setVisibility(View.VISIBLE);
        view.findViewById(R.id.txtItemWidth).setVisibility(View.VISIBLE);
        view.findViewById(R.id.txtMeasuresGapBottom).setVisibility(View.VISIBLE);
        view.findViewById(R.id.txtMeasuresGapTop).setVisibility(View.VISIBLE);
        view.findViewById(R.id.txtMeasuresGapSide).setVisibility(View.VISIBLE);
        view.findViewById(R.id.txtMeasuresRawHoleHeight).setVisibility(View.VISIBLE);
        view.findViewById(R.id.txtMeasuresRawHoleWidth).setVisibility(View.VISIBLE);
        view.findViewById(R.id.txtItemPrice).setVisibility(View.VISIBLE);

        // The Edit and Copy flags are cleared here regardless of offline mode, so the popup offers
        // both entries after this runs.
        hideActionsButton(false);
        hideCancelButton(true);
        hideSaveButton(true);
        hideEditButton(false);
        hideCopyButton(false);
    }

    /**
     * Copies the text of one TextView into another, both found by id in the root view.
     */
    private void copyContent(int idSrc, int idDst) {
        ((TextView) view.findViewById(idDst)).setText(((TextView) view.findViewById(idSrc)).getText());
    }

    /**
     * Sends the current token to the revert endpoint to undo the checkout. A non-null response
     * leaves edit mode, and fillItemData redraws the stored values. A null response or an error
     * keeps Save and Cancel visible with an error dialog.
     */
    private void revertItem() {
        hideActionsButton(true);
        hideEditButton(true);
        hideCopyButton(true);
        UIUtils.showProgressDialog(getContext(), getString(R.string.please_wait), getString(R.string.loading_dialog_message_reverting), true, 0);
        String itemID = HTTPHandler.getInstance().urlEncode(item.id);
        String url = HTTPHandler.getInstance().prepareApiEndpointUri("/mobileapi/items/revert/") + itemID;
        RevertItemRequest httpRequest =
                new RevertItemRequest(this.token, getContext(), url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        UIUtils.dismissProgressDialog();
                        SysUtils.logDebug(response);
                        // Only a non-null response counts as success. A null response is handled
                        // like a failed revert, but with the reverting error text.
                        if (response != null) {
                            hideSaveButton(true);
                            hideCancelButton(true);
                            hideActionsButton(false);
                            hideEditButton(false);
                            hideCopyButton(false);
                            showEditMode(false);
                        } else {
                            hideSaveButton(false);
                            hideCancelButton(false);
                            hideActionsButton(true);
                            hideEditButton(true);
                            hideCopyButton(true);
                            SysUtils.showErrorDialog(getString(R.string.error_reverting_item), getContext());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        UIUtils.dismissProgressDialog();
                        error.printStackTrace();
                        hideSaveButton(false);
                        hideCancelButton(false);
                        hideActionsButton(true);
                        hideEditButton(true);
                        hideCopyButton(true);

                        SysUtils.showNetworkErrorDialog(error, getContext());

                    }
                });
        HTTPHandler.getInstance().execute(httpRequest);
    }

    /**
     * Prepares Bluetooth for measuring. From Android M on, a missing coarse-location permission is
     * requested and the method returns at once, so the adapter check only runs on a later call
     * once the permission is granted.
     */
    public void measureFieldClicked() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                return;
            }
        }

        BluetoothAdapter bluetoothAdapter = DistoBluetoothService.getInstance().getBluetoothAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // A null adapter means no Bluetooth is available, and nothing happens. A disabled
                // one triggers the system's enable request with request code 3.
                startActivityForResult(enableBtIntent, 3);
            }
        }
    }

    /**
     * The button's tag string holds its state, so the button needs a tag. On "0", the "o" command
     * is sent and the tag becomes "1" only if the send succeeds. Later presses send "g". While
     * tracking, presses do nothing.
     */
    void measureButton(View button) {
        if (!isTracking) {
            if (button.getTag().equals("0")) {
                if (DistoBluetoothService.getInstance().sendCommandBle("o")) {
                    button.setTag("1");
                }
            } else
                DistoBluetoothService.getInstance().sendCommandBle("g");
        }
    }

    /**
     * Sends the tracking command and marks tracking as on without checking whether the send
     * succeeded.
     */
    void startTracking() {
        DistoBluetoothService.getInstance().sendCommandBle("t");
        isTracking = true;
    }

    void stopTracking() {
        DistoBluetoothService.getInstance().sendCommandBle("s");
        isTracking = false;
    }

    /**
     * A Handler built with the no-argument constructor handles messages on the looper of the
     * thread that creates it. Each message from the Bluetooth service is dispatched by msg.what
     * below.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // connected to a device
                case DistoBluetoothService.MESSAGE_DEVICE_NAME:
                    // The device name comes from the message's data bundle, and the toast falls
                    // back to "Device" when it is absent.
                    isConnecting = false;

                    String deviceName = "Device";
                    if (msg.getData().getString(DistoBluetoothService.DEVICE_NAME) != null)
                    {
                        deviceName = msg.getData().getString(DistoBluetoothService.DEVICE_NAME);
                    }

                    Toast.makeText(getContext(), "Verbunden mit: " + deviceName, Toast.LENGTH_SHORT).show();
                    break;
                // connection failed
                case DistoBluetoothService.MESSAGE_CONNECTION_FAILED:
                    SysUtils.logDebug("UNABLE TO CONNECT");
                    if (isConnecting == true)
                    {
                        isConnecting = false;
                    }
                    break;
                // characteristic read
                case DistoBluetoothService.MESSAGE_CHARACTERISTIC_READ:
                    // msg.obj carries the characteristic, and parseResult only writes its value to
                    // the log.
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) msg.obj;
                    parseResult(characteristic);
                    break;
                // state change
                case DistoBluetoothService.MESSAGE_STATE_CHANGE:
                    switch (msg.arg1)
                    {
                        // Only the connected state is handled: it starts tracking, after which
                        // measureButton sends no command until stopTracking runs.
                        case DistoBluetoothService.STATE_CONNECTED:
                            startTracking();
                            break;
                    }
                    break;
                // distance measurement received
                case DistoBluetoothService.MESSAGE_DISTO_MEASUREMENT:
                    DistoMeasurement distoMeasurement = (DistoMeasurement)msg.obj;

                    if( distoMeasurement != null)
                    {
                        // The reading is in metres with three decimals; removing "," and "."
                        // joins the digits into millimetres, e.g. "1.234" gives 1234. Text
                        // that still fails to parse is written unchanged. Without a focused field
                        // the reading is dropped.
                        if(!distoMeasurement.m_Distance.equals(""))
                        {
                            try {
                                int distance = Integer.parseInt(distoMeasurement.m_Distance.replace(",","").replace(".","").replace("m",""));
                                // The reading replaces the field's text without recalculating. The
                                // partner field updates only when this field later loses focus, or
                                // when Save recalculates from it.
                                if (focusedTextField != null)  {
                                    focusedTextField.setText(""+distance);
                                }
                            }catch(Exception e){
                                if (focusedTextField != null)  {
                                    focusedTextField.setText(""+distoMeasurement.m_Distance);
                                }
                            }
                        }
                    }

                    break;
            }
        }
    };

    /**
     * Sets the handler again because another screen may have set its own on the shared service,
     * then reloads the item each time the fragment resumes, so returning from a pushed screen
     * shows fresh data.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();

        SysUtils.logDebug("setup BT service");
        DistoBluetoothService.getInstance().setup(mHandler); //make sure handler is set

        // load current item data
        getItemDataFromService();
    }

    @Override
    public void onDestroy() {
        SysUtils.logDebug("Stopping BT service");
        // Tracking is stopped before the shared service is stopped, so the stop command is sent
        // first.
        stopTracking();

        DistoBluetoothService.getInstance().stop();

        super.onDestroy();
    }

    /**
     * Only writes what a characteristic reports to the log: floats are read little-endian from the
     * start of the value, units as an unsigned 16-bit number at offset 0, and the state as an
     * unsigned 32-bit number. The screen does not change here.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void parseResult(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null)
            return;

        byte[] data = characteristic.getValue();
        if (data == null)
            return;
        // The buffer starts at offset 0, and each branch reads at most one float, so a value
        // shorter than four bytes makes getFloat throw.
        ByteBuffer bb = ByteBuffer.wrap(data)
                .order(ByteOrder.LITTLE_ENDIAN);

        if (characteristic.getUuid().equals(DISTOtransfer.DISTO_CHARACTERISTIC_DISTANCE)) {
            SysUtils.logDebug("Distance: " + String.valueOf(bb.getFloat()));
        } else if (characteristic.getUuid().equals(DISTOtransfer.DISTO_CHARACTERISTIC_DISTANCE_DISPLAY_UNIT)) {
            SysUtils.logDebug("Distance Unit: " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0));
        } else if (characteristic.getUuid().equals(DISTOtransfer.DISTO_CHARACTERISTIC_INCLINATION)) {
            SysUtils.logDebug("Inclination: " + String.valueOf(bb.getFloat()));
        } else if (characteristic.getUuid().equals(DISTOtransfer.DISTO_CHARACTERISTIC_INCLINATION_DISPLAY_UNIT)) {
            SysUtils.logDebug("Inclination Unit: " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0));
        } else if (characteristic.getUuid().equals(DISTOtransfer.DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION)) {
            SysUtils.logDebug("Direction: " + String.valueOf(bb.getFloat()));
        } else if (characteristic.getUuid().equals(DISTOtransfer.DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION_DISPLAY_UNIT)) {
            SysUtils.logDebug("Direction Unit: " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0));
        } else if (characteristic.getUuid().equals(DISTOtransfer.DISTO_CHARACTERISTIC_HORIZONTAL_INCLINE)) {
            SysUtils.logDebug("Horizontal Incline: " + String.valueOf(bb.getFloat()));
        } else if (characteristic.getUuid().equals(DISTOtransfer.DISTO_CHARACTERISTIC_VERTICAL_INCLINE)) {
            SysUtils.logDebug("Vertical Inlince: " + String.valueOf(bb.getFloat()));
        } else if (characteristic.getUuid().equals(DISTOtransfer.DISTO_CHARACTERISTIC_STATE_RESPONSE)) {
            SysUtils.logDebug("State Response: " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
        } else if (characteristic.getUuid().equals(DISTOtransfer.DISTO_CHARACTERISTIC_DEVICE_TYPE)) {
            // The device type is decoded with the platform's default charset, and NUL characters
            // and surrounding spaces are removed before logging.
            String modelString;
            byte[] bytes = characteristic.getValue();
            modelString = new String(bytes);
            modelString = modelString.replace("\0", "").trim();

            SysUtils.logDebug("Model Name: " + modelString);
        }
    }

    /**
     * Builds the More popup each time it opens, so the hide flags and the premium state are read
     * at that moment.
     */
    private void showMoreActionsPopUp(View v) {
        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(getContext(), v);

        // For non-premium-users we want to show icons in the PopupMenu.
        // So we have to use this trick to make it work.
        if (!SysUtils.isPremiumVersion(getContext())) {
            // For non-premium users, reflection looks for the popup's declared field whose name
            // equals Constants.POPUP_CONSTANT and calls the method named by
            // Constants.POPUP_FORCE_SHOW_ICON with true on that object. Any failure is printed,
            // and the popup shows without forced icons.
            try {
                Field[] fields = popup.getClass().getDeclaredFields();
                for (Field field : fields) {
                    if (Constants.POPUP_CONSTANT.equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popup);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                .getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod(
                                Constants.POPUP_FORCE_SHOW_ICON, boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.popup_actions_menu, popup.getMenu());
        // Bulk list and calculation are offered only when the actions hold index 1 and 2.
        popup.getMenu().findItem(R.id.action_bulklist_item).setVisible(item.metaData.actions.size() > 1);
        popup.getMenu().findItem(R.id.action_calculation_item).setVisible(item.metaData.actions.size() > 2);

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(this);
        // Each entry is checked by id: Edit and Copy get the premium mark for non-premium users, a
        // primary-colour tint, and are hidden by their flags, and Messages is hidden by its flag.
        for (int i = 0; i < popup.getMenu().size(); i++) {

            Drawable menuIcon = popup.getMenu().getItem(i).getIcon();
            // The activity is used only to read the primary colour for the tint.
            FragmentActivity activity = (MainActivity)getActivity();

            if (popup.getMenu().getItem(i).getItemId() == R.id.action_edit_item) {

                if(!SysUtils.isPremiumVersion(getContext())) {
                    // set premium mark icon at 'Edit' action
                    popup.getMenu().getItem(i).setIcon(R.drawable.premium_mark);
                    menuIcon = popup.getMenu().getItem(i).getIcon();
                }
                if (menuIcon != null) {
                    // mutate gives this drawable its own state, so the colour filter does not
                    // change other places that share the same icon resource.
                    menuIcon.mutate();
                    menuIcon.setColorFilter(activity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                }
                // hide Edit button if flagged as hidden:
                if(isEditButtonHidden == true){
                    // Hidden entries stay in the menu, so the loop index still matches getItem(i).
                    popup.getMenu().getItem(i).setVisible(false);
                }
            }
            else
            if (popup.getMenu().getItem(i).getItemId() == R.id.action_copy_item) {

                if(!SysUtils.isPremiumVersion(getContext())) {
                    // set premium mark icon at 'Copy' action
                    popup.getMenu().getItem(i).setIcon(R.drawable.premium_mark);
                    menuIcon = popup.getMenu().getItem(i).getIcon();
                }
                if (menuIcon != null) {
                    menuIcon.mutate();
                    menuIcon.setColorFilter(activity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                }
                // hide Copy button if flagged as hidden:
                if(isCopyButtonHidden == true){
                    popup.getMenu().getItem(i).setVisible(false);
                }
            }
            else if (popup.getMenu().getItem(i).getItemId() == R.id.action_messages_item) {
                // hide Messages button if there are no messages:
                if(isMessagesButtonHidden == true){
                    popup.getMenu().getItem(i).setVisible(false);
                }
            }


        }

        //Showing the popup menu
        popup.show();

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Returns false for every choice, after the chosen action has been started.
        switch (item.getItemId()) {
            case R.id.action_bulklist_item:
                SysUtils.logDebug("You clicked bulklist on Item :");
                generatePDF(this.item.metaData.actions.get(1));
                break;
            case R.id.action_calculation_item:
                generatePDF(this.item.metaData.actions.get(2));
                break;
            case R.id.action_copy_item :
                // A non-premium user on a build that supports premium goes through the premium
                // switch first, with COPY recorded for its callback. Everyone else copies at once.
                if(!SysUtils.isPremiumVersion(getContext()) && SysUtils.isSupportPremiumVersion(getContext())) {
                    currentAction = Actions.COPY;
                    switchToPremiumVersion();
                }
                else
                {
                    copyItem();
                }
                break;
            case R.id.action_edit_item :
                // The same rule applies to editing, with EDIT recorded so the switch callback
                // continues with checkOutItem.
                if(!SysUtils.isPremiumVersion(getContext()) && SysUtils.isSupportPremiumVersion(getContext())) {
                    currentAction = Actions.EDIT;
                    switchToPremiumVersion();
                }
                else
                {
                    checkOutItem();
                }
                break;
            case R.id.action_messages_item :
                // Open messages
                showMessages();
                break;
            default:
                break;

        }
        return false;
    }

    /**
     * Opens the messages screen with the messages from the last load, which can be null if they
     * have not been loaded yet, and pushes it under "messages".
     */
    private void showMessages() {

        android.support.v4.app.FragmentManager fragmentManager;
        // create new fragment:
        MessagesFragment f = MessagesFragment.newInstance(this.item.metaData.messages);
        //Begin the container from the Activity
        fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // then we will replace the current framgent with the new instance of fragment.
        transaction.replace(R.id.content_frame, f);
        transaction.addToBackStack("messages");
        transaction.commit();

    }
}
