/*
 * Shows a web map page full screen in a WebView and lets the user narrow it by category and city.
 * loadMap sets up the WebView, a chrome client that holds the page's geolocation prompts until the
 * Android location permission is settled, and a JavaScript bridge that opens an advert when a
 * marker is clicked. It also wires the filter card, whose dialog builds spinner lists from the
 * index and cities JSON in settings. Spinner choices go into selectedCatId and selectedCityId, and
 * submitting reloads the map with both as query parameters. Permission requests use code 12
 * (runtime dialog) or 22 (app settings screen), and returning from settings reloads the map.
 */
package com.sytelor.app.charsoogh.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.utils.AppPreferences;
import com.sytelor.app.charsoogh.utils.CustomWebViewClient;

import app.ui.common.list.adapter.CategorySpinnerAdapter;
import app.ui.dialog.list.adapter.CityAdapter;
import app.ui.common.list.adapter.DistrictAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFullWidthMapWeb extends ToolbarActivity {
	private WebView webView;
	/**
	 * Set once in onCreate and already carries "?showfull=yes", so filter parameters are appended
	 * with "&".
	 */
	String mapUrl = "";
	Spinner categorySpinner; //this is for spinner in filter dialog box
	Spinner citySpinner; //this is for spinner in filter dialog box
	/**
	 * An empty string means all categories. Position 0 of the category spinner writes it, and it
	 * is sent as an empty selectedCatId parameter.
	 */
	public String selectedCatId = "";
	/**
	 * "-1" means all cities and matches the "-1" row at the head of every city list built here.
	 */
	public String selectedCityId = "-1";
	/** The page's geolocation request that waits for the permission result. */
	private GeolocationPermissions.Callback geolocationCallback;
	/**
	 * Origin of the page whose geolocation prompt is pending. It is set together with
	 * geolocationCallback and passed back when the callback is invoked.
	 */
	private String geolocationOrigin;

	/**
	 * Adds the permission to the list when it is not granted. Returns false only when it is
	 * missing and the system says a rationale should be shown, that is, after an earlier denial.
	 * Returns true when it is already granted or can be requested directly.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean addPermissionIfNotGranted(List<String> permissionsList, String permission) {
		if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			if (shouldShowRequestPermissionRationale(permission))
				return false;
		}
		return true;
	}
	/**
	 * Does nothing when fine location is granted. After an earlier denial, a confirm dialog sends
	 * the user to this app's settings screen. Otherwise it makes a runtime request whose result
	 * arrives in onRequestPermissionsResult under code 12.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestLocationPermission() {
		List<String> permissionsNeeded = new ArrayList<>();
		List<String> permissionsList = new ArrayList<>();
		// The label added to permissionsNeeded is never shown; only the list's size is checked.
		if (!addPermissionIfNotGranted(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
			permissionsNeeded.add("Show Location");

		if (permissionsList.size() > 0) {
			if (permissionsNeeded.size() > 0) {
				// Need Rationale
				showPermissionDialog(getString(R.string.location_permission), getString(R.string.do_permission_in_settings),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS) ;
								intent.setData(Uri.fromParts("package", getPackageName(), null));
								// Code 22 is matched in onActivityResult, which reloads the map
								// whatever the user changed in settings.
								startActivityForResult(intent, 22);
							}
						});
			} else {
				requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
						12);
			}
		}
	}
	/**
	 * When ifAllEnabled is true, a "-1" row is put ahead of the cities. type is passed through to
	 * CityAdapter unchanged.
	 */
	private void showCityDialog(JSONArray jsonArray, final boolean ifAllEnabled, final String type) throws JSONException {
		// The page gets answers for each element's "id" and "name". A missing key throws
		// JSONException out of this method before any dialog is built.
		int listSize = jsonArray.length();
		final List<String[]> cities = new ArrayList<>();
		if (ifAllEnabled)
			cities.add(new String[] {"-1", getString(R.string.all_of)});
		for (int i = 0; i < listSize; i++) {
			final JSONObject jsonObject = jsonArray.getJSONObject(i);
			cities.add(new String[] {jsonObject.get("id").toString(), jsonObject.get("name").toString()});
		}

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_city);
		final EditText editText = (EditText) dialog.findViewById(R.id.editText_dialog);
		final RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.recyclerCity);

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence s, int i, int i1, int i2) {
				// Clearing the search box restores the full list rather than filtering with an
				// empty string.
				if (recyclerView.getAdapter() != null) {
					CityAdapter cityAdapter = ((CityAdapter) recyclerView.getAdapter());
					if (s.toString().length() == 0)
						cityAdapter.resetFilter();
					else
						cityAdapter.filter(s.toString());
				}
			}
			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		// The adapter receives the dialog and the type. The city spinner passes "FullMap" as the
		// type.
		recyclerView.setAdapter(new CityAdapter(this, cities, dialog, type));

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.show();
	}
	/**
	 * Asks only when ACCESS_FINE_LOCATION is missing. The dialog does not block, so onCreate goes
	 * on to load the map at once. "Yes" dismisses it and starts requestLocationPermission; "No"
	 * only dismisses.
	 */
	private void checkLocationPermission() {
		if (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			final Dialog dialog = new Dialog(this);

			dialog.setContentView(R.layout.dialog_ok_cancel);
			TextView tv = (TextView) dialog.findViewById(R.id.title_tv);
			tv.setText(R.string.location_permission);
			// The stored primary colour has no leading "#", so one is prepended. Color.parseColor
			// throws IllegalArgumentException if the value is not a valid colour.
			tv.setTextColor(Color.parseColor("#" + settings.getPrimaryColor()));
			TextView desc_tv = (TextView) dialog.findViewById(R.id.desc_tv);
			desc_tv.setText(R.string.you_should_add_location_permission);

			View myLytBtn = dialog.findViewById(R.id.yes);
			myLytBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					requestLocationPermission();
				}
			});

			myLytBtn = dialog.findViewById(R.id.no);
			myLytBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.show();
		}
	}
	/**
	 * Same searchable-list dialog as the city picker, but the list is shown as given, with no
	 * "all" row added here.
	 */
	private void showDistrictDialog (final List <String []> districts) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.select_district_dialog);
		final EditText editText = (EditText) dialog.findViewById(R.id.editText_dialog);
		final RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.recyclerDistrict);

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence s, int i, int i1, int i2) {
				if (recyclerView.getAdapter() != null) {
					DistrictAdapter districtAdapter = ((DistrictAdapter) recyclerView.getAdapter());
					if (s.toString().length() == 0)
						districtAdapter.resetFilter();
					else
						districtAdapter.filter(s.toString());
				}
			}
			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(new DistrictAdapter(this, districts, dialog));

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only code 22 is handled; the map reload drops any filter, since loadMap loads the plain
		// mapUrl.
		switch (requestCode) {
			case 22 :
				loadMap();
				break;
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * webView must be looked up before loadMap runs, and mapUrl must be built before it, or the
	 * page would load an empty URL.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_full_width_map_web);
			webView = (WebView) findViewById(R.id.webview);
			checkLocationPermission();

			// The scheme is joined to the host with no separator, so the stored scheme carries any
			// "://" itself.
			mapUrl = settings.getScheme() + getResources().getString(R.string.HOST_ADDRESS) + "/MapAndroid";
			mapUrl += "?showfull=yes";
			loadMap();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 12:
				Map<String, Integer> perms = new HashMap<String, Integer>();
				// Seeded as denied, so a result with empty arrays (an interrupted request) is not
				// reported as added. Only a grant listed in grantResults overrides it.
				perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
				// Each permission listed in the result overwrites its seeded value.
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);
				// The seed ensures the key exists, so the unboxed comparison never meets null.
				boolean granted = perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				if (granted)
					Toast.makeText(this, R.string.location_added, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(this, R.string.really_should_allow_perission, Toast.LENGTH_SHORT).show();
				// The page's waiting geolocation request gets its answer.
				if (geolocationCallback != null) {
					// The third argument, false, means WebView does not remember the decision, so
					// later prompts ask again. Clearing the field stops a later result from
					// answering the same prompt twice.
					geolocationCallback.invoke(geolocationOrigin, granted, false);
					geolocationCallback = null;
				}
				break;
			default:
				// Other request codes go to the default handling.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	/**
	 * Selects the first row whose id equals catId, ignoring case. It does nothing if no match is
	 * found, or if the filter dialog has never been opened and the spinner is still null.
	 */
	public void selectCategoryById(List<String[]> categories, String catId) {
		if (categorySpinner != null) {
			for (int i = 0; i < categories.size(); i++) {
				if (categories.get(i)[0].equalsIgnoreCase(catId)) {
					categorySpinner.setSelection(i);
					break;
				}
			}
		}
	}
	/**
	 * Answers the page's geolocation prompts. Without the permission, a newer prompt replaces any
	 * stored one.
	 */
	public class GeolocationChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(
				String origin, GeolocationPermissions.Callback callback) {
			// When the app lacks the permission, the callback is kept and answered with the
			// permission result.
			if (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				geolocationOrigin = origin;
				geolocationCallback = callback;
				requestLocationPermission();
			} else
				callback.invoke(origin, true, false);
		}
	}
	/**
	 * Hides the loading overlay that loadMap shows by setting loading_ll to GONE.
	 */
	public void hideLoading() {
		findViewById(R.id.loading_ll).setVisibility(View.GONE);
	}
	/**
	 * Each call builds a new WebViewClient, chrome client and JavaScript bridge, then loads the
	 * unfiltered mapUrl and rewires the filter card. It is called from onCreate and on return from
	 * the settings screen.
	 */
	void loadMap() {
		showLoading();
		CustomWebViewClient webViewClient = new CustomWebViewClient();

		webViewClient.setContext(this);
		webView.setWebViewClient(webViewClient);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.setWebChromeClient(new GeolocationChromeClient());
		// The page is fetched from the network on every load, not from the HTTP cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Geolocation data is stored in the app's internal files directory.
		webView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());

		// Page JavaScript can call the @JavascriptInterface methods of MarkerJsInterface through a
		// window object named "HTMLOUT".
		webView.addJavascriptInterface(new MarkerJsInterface(), "HTMLOUT");

		webView.loadUrl(mapUrl);

		CardView filter_cv = (CardView) findViewById(R.id.filter_cat);
		filter_cv.setCardBackgroundColor(Color.parseColor("#" + new AppPreferences(this).getPrimaryColor()));
		filter_cv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap builds a new dialog and replaces the categorySpinner and citySpinner
				// fields, so selectCategoryById and selectCityById act on the latest dialog.
				final Dialog dialog = new Dialog(ActivityFullWidthMapWeb.this);

				dialog.setContentView(R.layout.dialog_map_filter);
				CardView cardView = (CardView) dialog.findViewById(R.id.card_submit);
				categorySpinner = ((Spinner) dialog.findViewById(R.id.cat_spinner));
				citySpinner = ((Spinner) dialog.findViewById(R.id.city_spinner));
				cardView.setCardBackgroundColor(Color.parseColor("#" + new AppPreferences(ActivityFullWidthMapWeb.this).getPrimaryColor()));
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				categorySpinner.setVisibility(View.VISIBLE);
				final List<String []> catList = new ArrayList<String[]>();
				// Index of the row matching selectedCatId, so reopening the dialog shows the
				// previous choice. It stays 0 (all) when nothing matches, including when
				// selectedCatId is "".
				int defSelectedIndex = 0;
				// The "false" id of this row is never stored, because position 0 maps to "" in the
				// listener below.
				catList.add(new String[]{"false", getString(R.string.all_categories)});
				final String indexDataString = settings.getIndex();

				try {
					// If the index JSON fails to parse or lacks "categories", the catch below
					// skips the whole category setup. The spinner then has no adapter, and the
					// city setup still runs.
					JSONArray categories = (new JSONObject(indexDataString)).getJSONArray("categories");

					for (int i = 0; i < categories.length(); i++) {
						final JSONObject category = categories.getJSONObject(i);

						catList.add(new String[]{category.get("id").toString(), category.get("title").toString()});
						// If an id occurs more than once, the later row wins because
						// defSelectedIndex is overwritten.
						if (category.get("id").toString().equalsIgnoreCase(selectedCatId))
							defSelectedIndex = catList.size()-1;
						// A top-level category with no "children" key is listed with no subtree.
						if (category.has("children") && category.getJSONArray("children").length() > 0)
							for (int j = 0; j < category.getJSONArray("children").length(); j++) {
								// a malformed sub-category is skipped, the rest of the list still loads
								try {
									final JSONObject firstLayeredCat = category.getJSONArray("children").getJSONObject(j);
									// Each nesting level adds one more dash to the title, up to
									// "----" for the fifth level. For example, a category two
									// levels under the top is shown as "-- title".
									catList.add(new String[]{firstLayeredCat.get("id").toString(), "- " + firstLayeredCat.get("title").toString()});
									if (firstLayeredCat.get("id").toString().equalsIgnoreCase(selectedCatId))
										defSelectedIndex = catList.size()-1;

									// Below the top level there is no has() check. A child without
									// "children" throws here after its own row was added, so it
									// stays listed but its subtree is skipped.
									if (firstLayeredCat.getJSONArray("children").length() > 0)
										for (int k = 0; k < firstLayeredCat.getJSONArray("children").length(); k++) {
											try {
												final JSONObject secondLayeredCat = firstLayeredCat.getJSONArray("children").getJSONObject(k);
												catList.add(new String[]{secondLayeredCat.get("id").toString(), "-- " + secondLayeredCat.get("title").toString()});
												if (secondLayeredCat.get("id").toString().equalsIgnoreCase(selectedCatId))
													defSelectedIndex = catList.size()-1;
												if (secondLayeredCat.getJSONArray("children").length() > 0)
													for (int l = 0; l < secondLayeredCat.getJSONArray("children").length(); l++) {
														try {
															final JSONObject thirdLayeredCat = secondLayeredCat.getJSONArray("children").getJSONObject(l);
															catList.add(new String[]{thirdLayeredCat.get("id").toString(), "--- " + thirdLayeredCat.get("title").toString()});
															if (thirdLayeredCat.get("id").toString().equalsIgnoreCase(selectedCatId))
																defSelectedIndex = catList.size()-1;
															if (thirdLayeredCat.getJSONArray("children").length() > 0)
																for (int m = 0; m < thirdLayeredCat.getJSONArray("children").length(); m++) {
																	try {
																		final JSONObject fourthLayeredCat = thirdLayeredCat.getJSONArray("children").getJSONObject(m);
																		catList.add(new String[]{fourthLayeredCat.get("id").toString(), "---- " + fourthLayeredCat.get("title").toString()});
																		if (fourthLayeredCat.get("id").toString().equalsIgnoreCase(selectedCatId))
																			defSelectedIndex = catList.size()-1;
																	} catch (Exception e) {}
																}
														} catch (Exception e) {}
													}
											} catch (Exception e) {}
										}
								} catch (Exception e) {}
							}
					}
					// Each row is a {id, label} pair drawn with the fields_row layout.
					categorySpinner.setAdapter(new CategorySpinnerAdapter(ActivityFullWidthMapWeb.this, R.layout.fields_row, catList));

					categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							if (position == 0)
								selectedCatId = "";
							else
								selectedCatId = ((String[]) categorySpinner.getItemAtPosition(position))[0];
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {

							// With nothing selected, the spinner falls back to "all".
							categorySpinner.setSelection(0);
						}
					});

					// The listener is attached first so that this restored selection also writes
					// selectedCatId.
					categorySpinner.setSelection(defSelectedIndex);

					// Returning true consumes every touch, so the spinner's own dropdown never
					// opens. On finger lift, a searchable dialog over catList opens instead.
					categorySpinner.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
								showDistrictDialog(catList);
							}
							return true;
						}
					});
				} catch (Exception e) {

				}




				citySpinner.setVisibility(View.VISIBLE);
				final List<String []> cityList = new ArrayList<String[]>();
				int defCityIndex = 0;
				// Same "-1" sentinel as the default selectedCityId.
				cityList.add(new String[]{"-1", getString(R.string.all_of)});
				try {
				// A parse failure here skips the city setup without notice. The submit handler
				// below is outside this try, so it is still attached.
				JSONArray cities = new JSONArray(settings.getAllCities());
				for (int i = 0; i < cities.length(); i++) {
					final JSONObject jsonObject = cities.getJSONObject(i);
					cityList.add(new String[]{jsonObject.get("id").toString(), jsonObject.get("name").toString()});
					if (jsonObject.get("id").toString().equalsIgnoreCase(selectedCityId))
						defCityIndex = cityList.size()-1;
				}
				citySpinner.setAdapter(new CategorySpinnerAdapter(ActivityFullWidthMapWeb.this, R.layout.fields_row, cityList));

				citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (position == 0)
							selectedCityId = "-1";
						else
							selectedCityId = ((String[]) citySpinner.getItemAtPosition(position))[0];
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {

						citySpinner.setSelection(0);
					}
				});

				citySpinner.setSelection(defCityIndex);

				citySpinner.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
							try {
								// showCityDialog parses the same cities and adds its own "-1" row
								// first, so its positions line up with cityList. For example, the
								// third city is position 3 in both.
								showCityDialog((new JSONArray(settings.getAllCities())), true, "FullMap");
							} catch (Exception e) {}
						}
						return true;
					}
				});
			} catch (Exception e) {}

				// For a category of 7 and all cities, it loads mapUrl +
				// "&selectedCatId=7&selectedCityId=-1". mapUrl itself is not changed, so a later
				// loadMap shows the unfiltered map again.
				dialog.findViewById(R.id.card_submit).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String urlToLoad = mapUrl + "&selectedCatId=" + selectedCatId + "&selectedCityId=" + selectedCityId;
						webView.loadUrl(urlToLoad);

						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
	}
	/**
	 * Object exposed to page JavaScript as "HTMLOUT". WebView calls its methods on its own
	 * background thread, not the UI thread.
	 */
	class MarkerJsInterface {
		/**
		 * Opens the advert screen, passing the page's postId string unchanged as the "postId"
		 * extra.
		 */
		@JavascriptInterface
		public void markerClick(String postId) {
			Intent intent = new Intent(getBaseContext(), ActivitySingleAdvertise.class);
			intent.putExtra("postId", postId);
			startActivity(intent);
		}

		@JavascriptInterface
		public void processLong(String htmlContent) {

		}
	}

	/**
	 * Works like selectCategoryById, but for the city spinner and city ids.
	 */
	public void selectCityById(List<String[]> cities, String cityId) {
		if (citySpinner != null) {
			for (int i = 0; i < cities.size(); i++) {
				if (cities.get(i)[0].equalsIgnoreCase(cityId)) {
					citySpinner.setSelection(i);
					break;
				}
			}
		}
	}
	/**
	 * "Yes" dismisses the dialog before forwarding the click view to the given listener; "No" only
	 * dismisses. The title uses the stored primary colour.
	 */
	public void showPermissionDialog(String topic, String body, final View.OnClickListener yesOnClickListener) {
		final Dialog dialog = new Dialog(this);

		dialog.setContentView(R.layout.dialog_ok_cancel);
		TextView tv = (TextView) dialog.findViewById(R.id.title_tv);
		tv.setText(topic);
		tv.setTextColor(Color.parseColor("#" + settings.getPrimaryColor()));
		TextView desc_tv = (TextView) dialog.findViewById(R.id.desc_tv);
		desc_tv.setText(body);

		View myLytBtn = dialog.findViewById(R.id.yes);
		myLytBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();

				yesOnClickListener.onClick(view);
			}
		});

		myLytBtn = dialog.findViewById(R.id.no);
		myLytBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.show();
	}

}
