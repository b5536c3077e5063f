/*
 * Shows one field: its name, its opening, its width and height, and a list of fitting articles
 * loaded from the server, with icons fetched in the background. newInstance records the API
 * version in a static and parses the JSON through deserialize, which reads two layouts. Version
 * "2" uses plain keys and an "actions" array, while other versions use "@id", "@href" and "#" keys
 * nested under "field". onCreateView inflates the view and calls updateUI, which binds views and
 * calls loadFittings; the response goes to showFittings, which adds one row per article and starts
 * loadIcon for each. The floating action button is hidden while the fragment is resumed.
 */
package bririlin.schuecalmobileapp.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bririlin.schuecalmobileapp.MainActivity;
import bririlin.schuecalmobileapp.R;
import bririlin.schuecalmobileapp.model.Article;
import bririlin.schuecalmobileapp.model.BaseItem;
import bririlin.schuecalmobileapp.model.Field;
import bririlin.schuecalmobileapp.service.GetFieldFittingsRequest;
import bririlin.schuecalmobileapp.service.HTTPHandler;
import bririlin.schuecalmobileapp.utils.SysUtils;
import bririlin.schuecalmobileapp.utils.UIUtils;

public class FieldFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Filled in showFittings in the same order as the list of row icons, so index i pairs each
	 * row's ImageView with its article.
	 */
	ArrayList<Article> fittingArticles;
	LayoutInflater layoutInflater;
	/**
	 * Only set for API versions other than "2"; while null, updateUI hides the subfields card.
	 */
	private JSONArray fields = null;
	private View view;
	private String href;
	private String name;
	private String id;
	private String fittingArticlesHref;
	private String fittingArticlesName;
	private String openingName;
	private String openingHref;
	private String openingId;
	/**
	 * The raw measure strings, null when "measures" lacks the key. updateUI rewrites them as whole
	 * numbers.
	 */
	private String height;
	private String width;
	private LinearLayout layoutFittings;
	private LinearLayout layoutSubfields;
	private CardView cardFittings;
	private CardView cardSubfields;
	private CardView cardWidthHeight;
	private ImageView imageIcon;
	private TextView textHeight;
	private TextView textHeightLabel;
	private TextView textWidth;
	/**
	 * Built from the opening's id, href and name; showFittings passes it to loadIcon for the
	 * header icon.
	 */
	private Field field;
	/**
	 * Static, so it is shared by all instances and keeps the value stored by the latest
	 * newInstance call.
	 */
	private static String apiVersion;
	private TextView textWidthLabel;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment FieldFragment.
	 */
	public static FieldFragment newInstance(JSONObject json, Context context) {
		// Must be stored before deserialize, because every key choice there depends on it.
		apiVersion = SysUtils.getApiVersion(context);
		FieldFragment fragment = new FieldFragment();
		// On a JSONException the fragment is still returned, holding whatever members were parsed
		// before the failure.
		try {
			fragment.deserialize(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fragment;
	}

	public FieldFragment() {
		// Required empty public constructor
	}

	private void deserialize(JSONObject json) throws JSONException {
		// define fields
		JSONObject fittingArticleData;

		// Defaults for versions other than "2"; the branch below replaces them for version "2".
		String keyId = "@id";
		String keyHref = "@href";
		String keyName = "#";

		// name and fitting articles
		if (apiVersion.equals("2")) {
			keyId = "id";
			keyHref = "href";
			keyName = "name";

			name = json.getString("name");
			JSONArray actions = json.getJSONArray("actions");
			// The fittings link comes from the first action only; an empty "actions" array throws
			// a JSONException.
			fittingArticleData = actions.getJSONObject(0);
		} else {
			// json is reassigned so that every later read, including id, opening and measures,
			// uses the inner "field" object.
			json = json.getJSONObject("field");
			name = json.getJSONObject("name").getString("#");
			fittingArticleData = json.getJSONObject("fittingarticles");
		}

		// opening data
		id = json.getString(keyId);
		href = json.getString(keyHref);
		fittingArticlesName = fittingArticleData.getString(keyName);
		fittingArticlesHref = fittingArticleData.getString(keyHref);
		JSONObject opening = json.getJSONObject("opening");
		openingName = opening.getString(keyName);
		openingHref = opening.getString(keyHref);
		openingId = opening.getString(keyId);
		// The Field describes the opening, not this field, so the header icon is the opening's
		// icon.
		field = new Field();
		field.id = openingId;
		field.href = openingHref;
		field.name = openingName;

		// get width and height
		JSONObject measures = json.getJSONObject("measures");
		// Version "2" stores the measure as a plain string; older versions wrap it in an object
		// whose "#" holds the value.
		if (measures.has("height")) {
			if (apiVersion.equals("2")) {
				height = measures.getString("height");
			} else {
				height = measures.getJSONObject("height").getString("#");
			}
		} else {
			height = null;
		}
		if (measures.has("width")) {
			if (apiVersion.equals("2")) {
				width = measures.getString("width");
			} else {
				width = measures.getJSONObject("width").getString("#");
			}
		} else {
			width = null;
		}

		// parse subfields if data is available
		if (json.has("fields") && !apiVersion.equals("2")) {
			JSONObject fieldsObj = json.getJSONObject("fields");
			fields = fieldsObj.getJSONArray("field");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		((MainActivity) getActivity()).hideFloatingActionButton();
	}

	@Override
	public void onPause() {
		super.onPause();

		((MainActivity) getActivity()).showFloatingActionButton();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// back button pressed -> pop back stack
			getActivity().getSupportFragmentManager().popBackStack();
			SysUtils.logDebug("back button pressed in item fragment. popping back stack.");
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Requires view, which onCreateView assigns before calling this method.
	 */
	private void updateUI() {
		// update title and description
		TextView textView = (TextView) view.findViewById(R.id.txtFieldName);
		textView.setText(this.name);
		textView = (TextView) view.findViewById(R.id.txtFieldDescription);
		textView.setText(this.openingName);
		this.imageIcon = (ImageView) view.findViewById(R.id.imageViewOpenings);

		// define views
		this.layoutFittings = (LinearLayout) view.findViewById(R.id.layout_fittings);
		this.layoutSubfields = (LinearLayout) view.findViewById(R.id.layout_subfields);
		this.cardFittings = (CardView) view.findViewById(R.id.card_fittings);
		this.cardSubfields = (CardView) view.findViewById(R.id.card_subfields);
		this.cardWidthHeight = (CardView) view.findViewById(R.id.card_width_height);
		this.textHeight = (TextView) view.findViewById(R.id.text_height);
		this.textHeightLabel = (TextView) view.findViewById(R.id.text_height_label);
		this.textWidth = (TextView) view.findViewById(R.id.text_width);
		this.textWidthLabel = (TextView) view.findViewById(R.id.text_width_label);

		// set width and height
		if (this.width == null) {
			textWidth.setVisibility(View.GONE);
			textWidthLabel.setVisibility(View.GONE);
		} else {
			try {
				// longValue truncates toward zero: "1200.7" becomes "1200". A non-numeric value is
				// kept and shown unchanged.
				this.width = String.valueOf(Double.valueOf(width).longValue());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			textWidth.setText(this.width);
		}
		if (this.height == null) {
			textHeight.setVisibility(View.GONE);
			textHeightLabel.setVisibility(View.GONE);
		} else {
			try {
				this.height = String.valueOf(Double.valueOf(height).longValue());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			textHeight.setText(this.height);
		}

		// hide width and height card if width and height are both null
		if (this.height == null && this.width == null) {
			this.cardWidthHeight.setVisibility(View.GONE);
		}

		if (this.fields == null) {
			cardSubfields.setVisibility(View.GONE);
		}

		// load fittings
		loadFittings();
	}

	public void loadFittings() {
		UIUtils.showProgressDialog(getActivity(), getString(R.string.loading_dialog_title_generic),
				getString(R.string.loading_fittings), true, 0);

		// After encoding, "%2F" is turned back into "/" so the href's path segments stay separate
		// while other characters remain encoded.
		String encoded = HTTPHandler.getInstance().urlEncode(this.fittingArticlesHref).replace("%2F", "/");
		String uri = HTTPHandler.getInstance().prepareApiEndpointUri(encoded);
		Log.d("SchüCal", "*** url: " + uri);

		GetFieldFittingsRequest getFittings = new GetFieldFittingsRequest(false, getContext(), uri,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(final JSONObject response) {
						SysUtils.logDebug(response);
						// dismiss progress dialog
						UIUtils.dismissProgressDialog();
						FieldFragment.this.showFittings(response);
					}

				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// dismiss progress dialog
				UIUtils.dismissProgressDialog();
				// The error dialog shows the request URI as its message; the Volley error itself
				// only goes to the log.
				SysUtils.showDialog(FieldFragment.this.getContext(), FieldFragment.this.getString(R.string.error), uri);
				SysUtils.logError("", error);
			}
		});

		HTTPHandler.getInstance().execute(getFittings);
	}

	/**
	 * The header icon is requested first, so it loads even when there are no fittings or the data
	 * is invalid.
	 */
	public void showFittings(JSONObject json) {
		// load the field's opening icon
		loadIcon(this.imageIcon, field);
		JSONArray fittingarticle;
		fittingArticles = new ArrayList<>();
		ArrayList<ImageView> imageIcons = new ArrayList<>();
		try {
			// get fitting article array (different JSONObject depending on api version)
			if (apiVersion.equals("2")) {
				fittingarticle = json.getJSONArray("fittingarticles");
				if (fittingarticle.length() == 0) {
					// With no fitting articles, the method returns early and the fittings card
					// keeps the visibility set in the layout.
					return;
				}
			} else {
				if (json.getJSONObject("fittingarticles").has("fittingarticle")) {
					fittingarticle = json.getJSONObject("fittingarticles").getJSONArray("fittingarticle");
				} else {
					return;
				}
			}

			// inflate fittings
			for (int i = 0; i < fittingarticle.length(); i++) {
				// Uses the inflater saved in onCreateView. attachToRoot is false because the row
				// is added explicitly with addView below.
				View row = layoutInflater.inflate(R.layout.row_fittingitem, layoutFittings, false);
				//The first TextView shows the fittings name
				TextView textTitle = (TextView) row.findViewById(R.id.textTitle);
				// The second Textview shows the fittings quantity
				TextView textSubtitle = (TextView) row.findViewById(R.id.textSubtitle);
				if (apiVersion.equals("2")) {
					textTitle.setText(fittingarticle.getJSONObject(i).getJSONObject("article").getString("name"));
					textSubtitle.setText("Stückzahl: " + fittingarticle.getJSONObject(i).getString("quantity"));
				} else {
					textTitle.setText(fittingarticle.getJSONObject(i).getJSONObject("article").getString("#"));
					textSubtitle.setText("Stückzahl: " + fittingarticle.getJSONObject(i).getJSONObject("quantity").getString("#"));
				}
				this.layoutFittings.addView(row);
				Article article = new Article();
				if (apiVersion.equals("2")) {
					article.name = fittingarticle.getJSONObject(i).getJSONObject("article").getString("name");
					article.href = fittingarticle.getJSONObject(i).getJSONObject("article").getString("href");
					article.id = fittingarticle.getJSONObject(i).getJSONObject("article").getString("id");
				} else {
					article.name = fittingarticle.getJSONObject(i).getJSONObject("article").getString("#");
					article.href = fittingarticle.getJSONObject(i).getJSONObject("article").getString("@href");
					article.id = fittingarticle.getJSONObject(i).getJSONObject("article").getString("@id");
				}
				this.fittingArticles.add(article);
				// Icons are collected here and loaded after the loop, so rows already added still
				// get icons if a later entry throws.
				imageIcons.add((ImageView) row.findViewById(R.id.imageIcon));
			}
			// show fittings card view
			this.cardFittings.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			// show error to user and log message
			SysUtils.showDialog(getContext(), getString(R.string.error), getString(R.string.invalid_fittings_data));
			e.printStackTrace();
		}
		// load icons into imageviews
		for (int i = 0; i < imageIcons.size(); i++) {
			// If parsing stopped partway, both lists are equally long, because each article is
			// added together with its icon view.
			loadIcon(imageIcons.get(i), fittingArticles.get(i));
		}
	}

	/**
	 * getIcon runs on a background thread and the bitmap is set in onPostExecute on the UI thread.
	 * A null icon leaves the view unchanged.
	 */
	private void loadIcon(final ImageView rowView, final BaseItem baseItem) {
		new AsyncTask() {
			private Bitmap icon;

			@Override
			protected Object doInBackground(Object[] params) {
				icon = HTTPHandler.getInstance().getIcon(baseItem);

				SysUtils.logDebug("fill item meta data for type: " + baseItem.type);

				return null;
			}

			@Override
			protected void onPostExecute(Object o) {
				// Guards against a layout without the icon view, for example imageIcon when
				// R.id.imageViewOpenings is absent.
				if (rowView == null) {
					return;
				}

				if (icon != null) {
					baseItem.preloadedImage = true;
					rowView.setImageBitmap(icon);
				}

				super.onPostExecute(o);
			}
		}.execute();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Kept in a field because updateUI looks up every child view through it.
		this.view = inflater.inflate(R.layout.fragment_field, container, false);
		setHasOptionsMenu(true);

		// get layoutInflater
		this.layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// set up UI and load fittings
		updateUI();
		return view;
	}

	@Override
	public void onRefresh() {

	}
}
