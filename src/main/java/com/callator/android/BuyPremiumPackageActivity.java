/*
 * Lets the user pick a premium package from a searchable, alphabetically sorted list of countries,
 * where each row is tied to a product. Products come from the shared catalog and are indexed by id
 * in productsById. They are also expanded into one row per country in allItems; visibleItems is
 * the filtered view that the search watcher rebuilds in place and fills with one header row per
 * starting letter. A vertical A–Z strip is rebuilt on each layout or window-focus change and turns
 * a touch position into a jump to the first row with that letter. A product chosen in another
 * screen is stored in selectedProductId and passed to buyProduct; on success the status listener
 * reloads products and opens the success screen with that product.
 */
package com.callator.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.callator.android.model.PackageInfo2;
import com.callator.android.util.ActivityHelper;
import com.callator.android.util.ConnectivityHelper;
import com.belbelio.android.util.Logger;
import com.callator.android.util.Preferences;
import com.callator.android.util.ThumbnailCache;
import com.callator.android.data.AppInitializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class BuyPremiumPackageActivity extends AccountActivityV3
{
	static final String logTag = BuyPremiumPackageActivity.class.getSimpleName();
	
	Typeface font;
	
	Preferences preferences;
	AppInitializer productCatalog;
	
	ListView countriesList;
	
	EditText searchField;
	
	ImageButton clearSearchButton;
	
	private LinearLayout clearSearchLayout;
	
	/**
	 * Rows currently shown, which may include letter header rows; the search watcher clears and
	 * refills this same list object instead of replacing it.
	 */
	ArrayList visibleItems;
	private ArrayList items;

	/**
	 * Full sorted list of country rows; the search watcher only reads it, so clearing the search
	 * can restore every row.
	 */
	ArrayList allItems;
	
	CountryAdapter adapter = null;
	
	/**
	 * The 26 letters of the side index; this length is also the divisor that turns a touch height
	 * into a letter in scrollToLetter.
	 */
	private String[] alphabet = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	
	/**
	 * Height of the side index last used for layout; buildSideIndex keeps it at the larger of the
	 * old and new nonzero values.
	 */
	private int sideIndexHeight;
	
	/**
	 * Catalog products keyed by product id, read when a purchase succeeds to pass the bought
	 * product on.
	 */
	HashMap productsById;
	
	private LinearLayout sideIndexLayout;

	boolean needsRefresh = true;

	ActivityHelper tracker;
	
	String selectedProductId;
	
	String selectedCountry = "";

	/**
	 * Produces one row per country of each product, so a country listed by two products appears
	 * twice. Each row gets the cached thumbnail and label for its country and the product's id,
	 * name and price label.
	 */
	private ArrayList buildItems(ArrayList products)
	{
		items = new ArrayList();
		for (int i = 0; i < products.size(); i++)
		{
			PackageInfo2 pi = (PackageInfo2) products.get(i);
			ArrayList resourceUrls = pi.getCountries();
			// The price label, not a URL, is what fills the item's url argument; for example
			// "com.nasp.plingm.managed.2" gives "~ $10.99".
			String url = localizeUrl(pi.getProductId());
			for (String resourceUrl : (ArrayList<String>) resourceUrls)
			{
				Bitmap thumbnail = ThumbnailCache.getInstance().getThumbnail(this, resourceUrl);
				String name = ThumbnailCache.getInstance().getLabel(this, resourceUrl);
				CountryItem item = new CountryItem(this, name, url, thumbnail, pi.getProductId(), pi.getName());
				items.add(item);
			}
		}
		return sortItems(items);
	}
	
	/**
	 * Sorts in place with the name comparator and returns the same list; a null input gives null.
	 */
	private ArrayList sortItems(ArrayList items)
	{
		if (items == null)
		{
			return null;
		}
		Collections.sort(items, new CountryNameComparator(this));
		return items;
	}

	/**
	 * Pressing OK finishes the activity rather than just closing the dialog.
	 */
	final void showAlert(String title, String message) {
	    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    dialog.setTitle(title)
	      .setMessage(message)
	      .setPositiveButton(R.string.ok_button, new FinishOnOkListener(this))
	      .create()
	      .show();
	}
	
	// Maps a product id to its approximate price label.
	private String localizeUrl(String productId)
	{
		String result = "";
		if (productId.equals("com.nasp.plingm.managed.1"))
		{
			result = "~ $3.99";
		}
		else
			if (productId.equals("com.nasp.plingm.managed.2"))
			{
				result = "~ $10.99";
			}
			else
				if (productId.equals("com.nasp.plingm.managed.3"))
				{
					result = "~ $14.99";
				}
				else
					if (productId.equals("com.nasp.plingm.managed.4"))
					{
						result = "~ $29.99";
					}
		// Any id outside the four listed gives an empty label.
		return result;
	}

	/**
	 * Shared by every instance: the touch listener writes the position, and scrollToLetter reads
	 * touchY.
	 */
	static float touchX, touchY;

	/**
	 * Setting empty text fires the search watcher, which restores all rows and hides the clear
	 * button.
	 */
	final void clearSearch()
	{
		searchField.setText("");
		hideKeyboard();
	}

	final void populateList()
	{
		ArrayList products = loadProducts();
		// When the catalog returns nothing, productsById keeps whatever value it had before.
		if (products.size() > 0)
		{
			productsById = new HashMap();
			for (int i = 0; i < products.size(); i++)
			{
				productsById.put(((PackageInfo2) products.get(i)).getProductId(), (PackageInfo2) products.get(i));
			}
		}

		allItems = buildItems(products);
		// A separate copy, so filtering and header insertion on visibleItems leave allItems
		// unchanged.
		visibleItems = new ArrayList(allItems);

		
		adapter = new CountryAdapter(this, getApplicationContext(), android.R.layout.simple_list_item_1, visibleItems);
		countriesList.setAdapter(adapter);
		countriesList.setItemsCanFocus(true);

		// The side index is hidden when there are no products to jump through.
		if (products == null || products.size() <= 0)
		{
			sideIndexLayout.setVisibility(View.INVISIBLE);

		}
		else
		{
			sideIndexLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Records the id before buying, because the purchase success listener later looks the product
	 * up by it.
	 */
	final void selectProduct(String productId)
	{
		selectedProductId = productId;
		buyProduct(productId);
	}

	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
	}

	// Inserts a header item before the first entry of each starting letter.
	final void addSectionHeaders()
	{
		// LinkedHashMap keeps first indices in ascending order, which the offset below relies on.
		// Example: [Chad, Chile, Fiji] maps C→0 and F→2; inserting "C" at 0 gives [C, Chad, Chile,
		// Fiji] with offset 1, then "F" goes to 1+2=3, giving [C, Chad, Chile, F, Fiji].
		LinkedHashMap map = new LinkedHashMap();
		for (int i = 0, l = visibleItems.size(); i < l; i++)
		{
			CountryItem ng = (CountryItem) visibleItems.get(i);
			final String name = ng.getName();

			// The section key is the first character as written, so names starting with "a" and
			// "A" would get separate headers.
			String section = name.substring(0, 1);
			if (!map.containsKey(section))
			{
				map.put(section, i);
			}

		}
		Iterator iter = map.keySet().iterator();
		int offset = 0;
		while (iter.hasNext())
		{
			final String sectionName = (String) iter.next();
			final int idx = ((Integer) map.get(sectionName)).intValue();
			// A header is a row whose name is the letter, with no thumbnail and empty price label
			// and product fields.
			CountryItem ng = new CountryItem(this, sectionName, "", null, "", "");
			visibleItems.add(offset + idx, ng);
			offset++;
		}
	}

	/**
	 * Returns whatever list the catalog gives back for an empty list and a null second argument.
	 */
	private ArrayList loadProducts()
	{
		ArrayList result = new ArrayList();

		return productCatalog.fetchProducts(result, null);
	}

	/**
	 * Recreates the 26 letter views each time, with removeAllViews preventing duplicates, and
	 * sizes the text to the strip height.
	 */
	final void buildSideIndex()
	{
		int previousHeight = sideIndexHeight;
		sideIndexHeight = sideIndexLayout.getHeight();
		int textSize = 10;

		// A zero reading (not laid out yet) or a smaller one falls back to the previous height, so
		// the strip never shrinks.
		if (sideIndexHeight == 0 || previousHeight > sideIndexHeight)
		{
			sideIndexHeight = previousHeight;
		}
		sideIndexLayout.removeAllViews();

		Logger.log(logTag, "sideIndexHeight : " + sideIndexHeight);
		// Example: 450 gives size 9 and 650 gives 11, while 700 or more keeps the starting value
		// of 10.
		if (sideIndexHeight < 400)
		{
			textSize = 8;
		}
		else
			if (sideIndexHeight < 500)
			{
				textSize = 9;
			}
			else
				if (sideIndexHeight < 600)
				{
					textSize = 10;
				}
				else
					if (sideIndexHeight < 700)
					{
						textSize = 11;
					}

		for (int i = 0; i < alphabet.length; i++)
		{
			final String letter = alphabet[i].toString();
			TextView tv = new TextView(this);

			tv.setText(letter);
			tv.setGravity(android.view.Gravity.CENTER);
			tv.setTextSize(textSize);
			// On very short strips, negative vertical padding squeezes the letters closer so all
			// 26 fit.
			if (sideIndexHeight < 250)
			{
				tv.setPadding(0, -1, 0, -1);
			}
			tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			sideIndexLayout.addView(tv);
		}

		// The touch listener does the scrolling; each rebuild installs new listeners in place of
		// the old ones.
		sideIndexLayout.setOnTouchListener(new SideIndexTouchListener(this));

		sideIndexLayout.setOnClickListener(new SideIndexClickListener(this));

		sideIndexLayout.setFocusable(true);
		sideIndexLayout.bringToFront();
	}

	final void scrollToLetter()
	{
		// Example: height 520 gives steps of 20, so touchY 130 gives index 6, the letter "G".
		double steps = (double) sideIndexHeight / alphabet.length;

		int selectedIndex = (int) (touchY / steps);
		// A touch at or above the first letter jumps to the top; an index of 26 or more (below the
		// strip) does nothing.
		if (selectedIndex <= 0)
		{
			countriesList.setSelection(0);
		}
		else
			if (adapter != null && selectedIndex < alphabet.length)
			{
				for (int i = 0; i < adapter.items.size(); i++)
				{
					CountryItem item = (CountryItem) adapter.items.get(i);
					// Header rows also match by their single letter, so when headers are present
					// the header row is selected, not the first country under it.
					char country = item.getName().charAt(0);
					if (alphabet[selectedIndex].toLowerCase().equalsIgnoreCase(String.valueOf(country).toLowerCase()))
					{
						countriesList.setSelection(i);
						break;
					}
				}
			}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// Request 2 returns the chosen package under "subs", and a successful result starts
			// buying it immediately.
			case 2:
				if (resultCode == RESULT_OK)
				{
					PackageInfo2 me = (PackageInfo2) data.getSerializableExtra("subs");
					selectProduct(me.getProductId());

				}

				break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.buy_premium_package);
		
		// Collections start empty so the search watcher and scrolling work before any products
		// have loaded.
		productCatalog = AppInitializer.getInstance();
		tracker = new ActivityHelper(this);
		preferences = new Preferences(this);
		font = Typeface.createFromAsset(getAssets(), "rabiohead.ttf");
		visibleItems = new ArrayList();
		allItems = new ArrayList();

		// Without a network, only the error is shown and no products are loaded.
		if (!ConnectivityHelper.isNetworkAvailable(this))
		{
			ConnectivityHelper.showNetworkError(this);
		}
		else
		{
			needsRefresh = true;
			new LoadProductsTask(this).execute();
		}

		countriesList = (ListView) findViewById(R.id.countriesListView);
		sideIndexLayout = (LinearLayout) findViewById(R.id.sideIndex);

		clearSearchButton = (ImageButton) findViewById(R.id.clear_search_text);
		clearSearchLayout = (LinearLayout) findViewById(R.id.clear_search_text_layout);
		final ViewTreeObserver vto = countriesList.getViewTreeObserver();
		// Builds the side index once the list has a real size, since its height is zero before the
		// first layout.
		vto.addOnGlobalLayoutListener(new SideIndexLayoutListener(this));
		searchField = (EditText) findViewById(R.id.search_destination);
		searchField.addTextChangedListener(new SearchTextWatcher(this));

		// The status listener is what reacts to a completed purchase.
		setStatusListener(new PurchaseStatusListener(this));

		clearSearchButton.setOnClickListener(new ClearSearchClickListener(this));
		clearSearchLayout.setOnClickListener(new ClearSearchLayoutClickListener(this));

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		hideKeyboard();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Clearing the text fires the search watcher, so returning to the screen shows the full
		// list again.
		if (searchField.getText().length() > 0)
		{
			searchField.setText("");
		}
		hideKeyboard();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Focus changes can follow size changes, so the index is rebuilt to match the current
		// height.
		buildSideIndex();
	}

	static class SideIndexLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {

			// Unregisters first so the index is built once from this listener; later rebuilds come
			// from focus changes.
			this.activity.countriesList.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			this.activity.buildSideIndex();
		}

		SideIndexLayoutListener(BuyPremiumPackageActivity activity) {
			super();
			this.activity = activity;
		}

		final BuyPremiumPackageActivity activity;

	}

	static class SearchTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {


			// Reads the field itself rather than the callback arguments and refilters from
			// allItems on every keystroke.
			String text = this.activity.searchField.getText().toString();
			int textlength = text.length();
			if (textlength > 0)
			{
				this.activity.clearSearchButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.activity.clearSearchButton.setVisibility(View.INVISIBLE);
			}

			// Cleared in place so the list object handed to the adapter in populateList is the one
			// being changed.
			this.activity.visibleItems.clear();
			for (int i = 0; i < this.activity.allItems.size(); i++)
			{
				CountryItem item = (CountryItem) this.activity.allItems.get(i);
				String name = item.getName();
				// keep the entries whose name contains the entered text
				if (textlength <= name.length())
				{
					// Case-insensitive substring match: "an" keeps both "France" and "Japan".
					if (name.toLowerCase().contains(text.toLowerCase()))
					{
						this.activity.visibleItems.add((CountryItem) this.activity.allItems.get(i));
					}
				}
			}
			// Headers are added after filtering, so only letters that still have matching rows get
			// one.
			this.activity.addSectionHeaders();

			if (this.activity.adapter != null)
			{
				this.activity.adapter.notifyDataSetChanged();
			}

			// Force ListView to scroll to the top.
			this.activity.countriesList.setSelection(0);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		SearchTextWatcher(BuyPremiumPackageActivity activity) {
			super();
			this.activity = activity;
		}

		final BuyPremiumPackageActivity activity;

	}

	static class PurchaseStatusListener implements StatusListener {

		@Override
		public void onSuccess() {

			System.out.println("BuyPremiumPackageActivity Successful...........");
			this.activity.needsRefresh = true;
			// Reloads products so the list reflects the completed purchase.
			new LoadProductsTask(this.activity).execute();

			Intent i = new Intent(this.activity, SuccessfulPremiumPackageDetailActivity.class);

			if (this.activity.selectedCountry != null)
			{
				Logger.log(BuyPremiumPackageActivity.logTag, "Selected Country : " + this.activity.selectedCountry);
			}
			else
			{
				Logger.log(BuyPremiumPackageActivity.logTag, "Selected Country is null");
			}

			if (this.activity.selectedProductId != null)
			{
				Logger.log(BuyPremiumPackageActivity.logTag, "Product ID : " + this.activity.productsById.get(this.activity.selectedProductId));
			}
			else
			{
				Logger.log(BuyPremiumPackageActivity.logTag, "Product ID is null");
			}
			i.putExtra("countryname", this.activity.selectedCountry);
			// Passes the product stored under the selected id, as recorded by selectProduct.
			i.putExtra("subs", (Serializable) this.activity.productsById.get(this.activity.selectedProductId));
			this.activity.startActivity(i);
		}

		PurchaseStatusListener(BuyPremiumPackageActivity activity) {
			super();
			this.activity = activity;
		}

		final BuyPremiumPackageActivity activity;

	}

	static class ClearSearchClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			this.activity.clearSearch();
		}

		ClearSearchClickListener(BuyPremiumPackageActivity activity) {
			super();
			this.activity = activity;
		}

		final BuyPremiumPackageActivity activity;

	}

	static class ClearSearchLayoutClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			this.activity.clearSearch();
		}

		ClearSearchLayoutClickListener(BuyPremiumPackageActivity activity) {
			super();
			this.activity = activity;
		}

		final BuyPremiumPackageActivity activity;

	}

	/**
	 * Orders by String.compareTo, which is case-sensitive, so uppercase names sort before
	 * lowercase ones.
	 */
	static class CountryNameComparator implements Comparator {

		@Override
		public int compare(Object lhs, Object rhs)
		{
			return compareItems((CountryItem) lhs, (CountryItem) rhs);
		}

		public int compareItems(CountryItem item1, CountryItem item2)
		{
			return item1.getName().compareTo(item2.getName());
		}

		CountryNameComparator(BuyPremiumPackageActivity activity) {
			super();
			this.activity = activity;
		}

		final BuyPremiumPackageActivity activity;

	}

	static class SideIndexTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			BuyPremiumPackageActivity.touchX = event.getX();
			BuyPremiumPackageActivity.touchY = event.getY();
			this.activity.scrollToLetter();
			// Returning false leaves the event unconsumed, so the view's own handling still runs
			// after scrolling.
			return false;
		}

		SideIndexTouchListener(BuyPremiumPackageActivity activity) {
			super();
			this.activity = activity;
		}

		final BuyPremiumPackageActivity activity;

	}

	static class SideIndexClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v)
		{

		}

		SideIndexClickListener(BuyPremiumPackageActivity activity) {
			super();
			this.activity = activity;
		}

		final BuyPremiumPackageActivity activity;

	}

	static class FinishOnOkListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int whichButton) {


			this.activity.finish();
		}

		FinishOnOkListener(BuyPremiumPackageActivity activity) {
			super();
			this.activity = activity;
		}

		final BuyPremiumPackageActivity activity;

	}
}
