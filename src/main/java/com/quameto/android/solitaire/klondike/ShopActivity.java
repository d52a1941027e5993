/*
 * Lists the in-app products that apply to the current game, launches a billing purchase flow when
 * one is tapped, and greys out the remove-ads rows once such a purchase is found. onCreate builds
 * the visible names and SKU strings from two parallel resource arrays, sets the adapter, and
 * starts billing setup asynchronously. When setup succeeds it queries the inventory, and
 * mGotInventoryListener records an owned remove-ads SKU, disables those rows and sets the game's
 * solExists preference. Each purchase carries a payload derived from the game prefix, and purchase
 * and inventory results are accepted only when that payload matches. Every billing callback
 * returns early once onDestroy has disposed of mHelper and set it to null.
 */
package com.quameto.android.solitaire.klondike;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class ShopActivity extends ListActivity {

	// Debug tag, for logging
	String TAG = "Klondike Shop";

	/**
	 * Game name taken from the launching intent's "prefix" extra. It filters the product list and
	 * is the input to the purchase payload.
	 */
	String _prefix = "";

	/**
	 * Holds the literal text "null" until an owned remove-ads SKU is found. getView labels as
	 * purchased any row whose SKU string contains this value.
	 */
	String purchasedADsku = "null";

	// Private objects
	IabHelper mHelper;

	ProductsAdapter productsList = null;
	Context ctx;
	/**
	 * Parallel arrays: the same index gives a row's display text and its full SKU string.
	 */
	String[] shopStringsOut;
	String[] shopValuesOut;

	/**
	 * Rows explicitly disabled. Any position not stored counts as enabled.
	 */
	private SparseBooleanArray enabledItems = new SparseBooleanArray();

	// Request code for the purchase flow
	static final int RC_REQUEST = 10003;

	/**
	 * Id of the modal progress dialog that onCreateDialog builds.
	 */
	private static final int DIALOG_WAIT = 9;

	void alert(String message) {
		android.app.AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton(R.string.okBut, null);
		bld.create().show();
	}

	void complain(String message) {
		return;
	}

	/**
	 * Takes the MD5 of the game prefix and keeps the first 12 hex digits, upper-cased, as the
	 * developer payload. A purchase made from one game's shop therefore verifies only in a shop
	 * opened with the same prefix. Returns null if hashing fails, including when _prefix is null.
	 */
	String getMD5digest() {
		byte[] md5 = null;
		String result = null;
		try {
			MessageDigest digest;
			digest = MessageDigest.getInstance("MD5");
			digest.update(_prefix.getBytes());
			md5 = digest.digest();
		} catch (Exception E) {
		}
		;
		if (md5 != null) {
			try {
				result = toHexString(md5).substring(0, 12).toUpperCase();
			} catch (Exception e) {
			}
			;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null)
			return;

		// The helper consumes results for its own request code; anything else goes to the default
		// handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ctx = this;

		String base64EncodedPublicKey = this.getString(R.string.HEXString);

		Intent intent = this.getIntent();
		_prefix = intent.getStringExtra("prefix");

		mHelper = new IabHelper(this, base64EncodedPublicKey);

		Resources res = getResources();

		String[] shopStrings = res.getStringArray(R.array.shopStrings);

		List<String> gl = new ArrayList<String>();
		List<String> gl2 = new ArrayList<String>();

		// Keeps only entries whose SKU string starts with "all" or with the game prefix. With
		// prefix "pyramid", "pyramid.a.b" stays and "klondike.a.b" is dropped; pyramid also drops
		// the all-games remove-ads item. Both resource arrays must share length and order, and a
		// missing prefix extra makes startsWith throw.
		for (int i = 0; i < shopStrings.length; i++) {

			String shopValue = res.getStringArray(R.array.shopValues)[i];

			if (!(shopValue.startsWith("all") || (shopValue
					.startsWith(_prefix)))) {
				continue;
			}
			if (_prefix.equals("pyramid")
					&& shopValue.equals("all.remove.ads.forever.nonconsumable")) {
				continue;
			}
			gl.add(res.getStringArray(R.array.shopStrings)[i]);
			gl2.add(res.getStringArray(R.array.shopValues)[i]);
		}

		shopStringsOut = gl.toArray(new String[gl.size()]);
		shopValuesOut = gl2.toArray(new String[gl2.size()]);

		productsList = new ProductsAdapter(this,
				android.R.layout.simple_list_item_2, shopStringsOut);

		setListAdapter(productsList);

		// Make our layout.
		setContentView(R.layout.list);

		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_WAIT:
			final ProgressDialog asyncDialog = new ProgressDialog(this);
			dialog = asyncDialog;
			asyncDialog.setCancelable(false);
			asyncDialog.setIndeterminate(true);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	// Disposes of the billing helper.
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	// User clicked a shop item
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (mHelper == null)
			return;
		// SKU strings take the form group.product.kind, and the text between the first and last
		// dot is the product id. For example, "all.remove.ads.forever.nonconsumable" yields
		// "remove.ads.forever".
		String sku = shopValuesOut[position];
		sku = sku.substring(sku.indexOf(".") + 1, sku.lastIndexOf("."));

		String devPayload = getMD5digest();
		// launch the purchase UI flow.
		// We will be notified of completion via
		// mPurchaseFinishedListener
		try {
			// A kind ending in "subscriptions" starts a subscription flow; anything else starts a
			// one-time item flow. Launch errors are only printed and the shop stays open.
			if (shopValuesOut[position].endsWith("subscriptions")) {
				mHelper.launchPurchaseFlow(this, sku, "subs", RC_REQUEST,
						mPurchaseFinishedListener, devPayload);
			} else {
				mHelper.launchPurchaseFlow(this, sku, RC_REQUEST,
						mPurchaseFinishedListener, devPayload);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		;
	}

	/**
	 * removeDialog is used rather than dismissDialog, so the spinner is rebuilt on its next use
	 * and hiding it when none is shown does not throw.
	 */
	void setWaitScreen(boolean set) {
		if (set) {
			showDialog(DIALOG_WAIT);
		} else {
			removeDialog(DIALOG_WAIT);
		}
	}

	public String toHexString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			sb.append(Integer.toHexString((b[i] & 0xFF) + 0x100).substring(1));
		}
		return sb.toString();
	}

	/**
	 * Disables every row whose SKU contains "remove.ads", not only the purchased one, then
	 * refreshes the list so getView redraws those rows greyed out.
	 */
	void updateRemoveAdsItems() {
		for (int i = 0; i < shopValuesOut.length; i++) {
			String sku = shopValuesOut[i];
			if (sku.contains("remove.ads")) {
				enabledItems.put(i, false);
			}
		}

		productsList.notifyDataSetChanged();
	}

	// Verifies the developer payload of a purchase.
	boolean verifyDeveloperPayload(Purchase p) {
		// Accepts a purchase only when its payload equals the digest of this shop's prefix.
		String payload = p.getDeveloperPayload();
		return payload.equals(getMD5digest());
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				setWaitScreen(false);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				setWaitScreen(false);
				return;
			}

			if (purchase.getSku().contains("remove.ads")
					&& verifyDeveloperPayload(purchase)) {
				updateRemoveAdsItems();
			}

			// Queries the inventory again so the purchased label and the solExists preference
			// follow the new purchase.
			mHelper.queryInventoryAsync(mGotInventoryListener);
			setWaitScreen(false);
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (!result.isSuccess()) {
				complain("Error while consuming: " + result);
			}
			setWaitScreen(false);
		}
	};

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			// Stops at the first remove-ads SKU that is owned, carries a matching payload and has
			// purchase state 0. That SKU becomes purchasedADsku, and the game's solExists
			// preference is set to 1.
			for (int i = 0; i < shopValuesOut.length; i++) {
				String sku = shopValuesOut[i];

				if (sku.contains("remove.ads")) {
					sku = shopValuesOut[i].substring(
							shopValuesOut[i].indexOf(".") + 1,
							shopValuesOut[i].lastIndexOf("."));

					Purchase premiumPurchase = inventory.getPurchase(sku);

					if (premiumPurchase != null
							&& verifyDeveloperPayload(premiumPurchase)) {
						if (premiumPurchase.getPurchaseState() == 0) {
							purchasedADsku = sku;
							updateRemoveAdsItems();

							setWaitScreen(false);

							final SharedPreferences mSettings = PreferenceManager
									.getDefaultSharedPreferences(ctx);
							final Editor editor = mSettings.edit();
							// The key carries the game prefix, for example "pyramidsolExists".
							// commit writes synchronously.
							editor.putInt(_prefix + "solExists", 1);
							editor.commit();

							return;
						}
					}
				}
			}
		}
	};

	/**
	 * Fills only text1 of each two-line row from the strings. text2 is left for the purchased
	 * label.
	 */
	class ProductsAdapter extends ArrayAdapter<String> {
		public ProductsAdapter(ShopActivity shopActivity, int textViewResourceId,
				String[] strings) {
			super(ShopActivity.this, textViewResourceId, android.R.id.text1,
					strings);
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the ListView ask isEnabled for each row, so disabled rows
			// cannot be clicked.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			view.setEnabled(isEnabled(position));
			if (!view.isEnabled()) {
				TextView tv = (TextView) view.findViewById(android.R.id.text1);
				tv.setTextColor(0xff7f7f7f);
			}

			// Shows the purchased label in green under the title when the row's SKU string
			// contains purchasedADsku.
			if (shopValuesOut[position].contains(purchasedADsku)) {
				TextView tv = (TextView) view.findViewById(android.R.id.text2);
				tv.setText(getString(R.string.shop_purchased));
				tv.setTextColor(0xff007f00);
			}

			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			return enabledItems.get(position, true);
		}
	}
}
