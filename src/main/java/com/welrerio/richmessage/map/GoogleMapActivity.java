/*
 * Lets the user either pick a location to send or view a received one on a Google map. onCreate
 * reads optional coordinates from the intent, onResume checks the network, starts location updates
 * and sets up the map, and onPrepareOptionsMenu settles the mode. In send mode each camera move
 * starts a background reverse-geocode whose result becomes the marker title, and the send button
 * returns a bracketed text with a maps link as the activity result. mode, mLatLng, mLocation and
 * camPosition are shared between these callbacks and the main-thread handler that places the
 * marker.
 */
package com.welrerio.richmessage.map;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.ui.MessageUtils;
import com.welrerio.richmessage.util.ThemeManager;
import com.welrerio.syncclient.utils.StreamUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapActivity extends FragmentActivity implements
		OnMarkerClickListener, OnMapClickListener, OnMapLongClickListener,
		OnCameraChangeListener {

	public static final String LATITUDE = "com.welrerio.richmessage.loadmap.extras.LATITUDE";
	public static final String LONGITUDE = "com.welrerio.richmessage.loadmap.extras.LONGTITUDE";
	public static final String SEND_LOCATION_MODE = "com.welrerio.richmessage.loadmap.extras.SEND_LOCATION";
	public static final String OPEN_LOCATION_MODE = "com.welrerio.richmessage.loadmap.extras.OPEN_LOCATION";
	public static final String LEFT_FLAG = "[";
	public static final String RIGHT_FLAG = "]";
	public static final String LOCATION = "location";
	public static final String PLACE = "com.welrerio.richmessage.loadmap.extras.PLACE";
	public static final String TYPE = "type";
	public static final String HAS_SEND_ICON = "com.welrerio.richmessage.loadmap.extras.HAS_SEND_ICON";
	public static final int TEXT_LOCATON = 1;
	public static final String PRE_GOOGLE_LINK = "https://maps.google.com/maps?ll=";
	public static final String SUF_GOOGLE_LINK = "&spn=0.00716,0.009645&oq=j&t=m&z=15&hl=";
	private GoogleMap mMap;
	private CameraPosition camPosition;
	private Marker marker;
	private String mLocation = null;
	/**
	 * The endpoint can be overridden through the map.geocode.url system property. getMyPlace
	 * appends "lat,lng" and query parameters directly to it, so the value must end where the
	 * coordinates begin.
	 */
	private final String GEO_DECODE_URL = System.getProperty("map.geocode.url",
			"https://maps.googleapis.com/maps/api/geocode/json?latlng=");
	private static final int CHOOSE_LOCATION = 1;
	private static final int OPEN_LOCATION = 2;
	private LatLng mRcvLatLng = null;
	private String mode = null;
	private MenuItem mSendMenu;
	private MenuItem mLocationMenu;
	private LocationManager mLocMan;
	/**
	 * Either "zh" or "en"; checkLanguage sets it on every resume, and it is used in both the
	 * geocode request and the suffix of the shared link.
	 */
	private String mLanguage = "en";
	private LatLng mLatLng = null;
	/**
	 * Starts true and is only ever set to false, in checkPreEnv; once false, the handler no longer
	 * opens the info window in send mode.
	 */
	private boolean mIsNetworkAvl = true;
	private ThemeManager mThemeManager = ThemeManager.getInstance();

	/**
	 * Keeps at most one marker on the map by removing the previous one. The title is read from
	 * mLocation at call time, so the handler writes mLocation before this runs.
	 */
	private void addMarker(LatLng latLng) {
		if (marker != null) {
			marker.remove();
		}
		marker = mMap.addMarker(new MarkerOptions().position(latLng)
				.title(mLocation)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.current_city)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is chosen before super.onCreate and setContentView so it takes effect; when
		// the black theme is active no style is set here.
		if (!mThemeManager.isBlackTheme(this)) {
			setTheme(R.style.MmsThemeWithActionBarOptions);
		}
		super.onCreate(savedInstanceState);

		getWindow().setWindowAnimations(
				R.style.LeftRightAnimationActivityStyle);
		getWindow().setBackgroundDrawable(
				mThemeManager.getThemeDrawable("activity_background"));

		setContentView(R.layout.activity_google_map);

		// Must run before onResume, because checkPreEnv reads mode and setUpMap reads mRcvLatLng
		// through initLatLng.
		setLatLng();

		setupActionBar();
	}

	private void setLatLng() {
		Intent intent = getIntent();
		String lat = intent.getStringExtra(LATITUDE);
		String lon = intent.getStringExtra(LONGITUDE);
		String place = intent.getStringExtra(PLACE);
		// Both coordinates are needed to enter open mode; a non-numeric string makes parseDouble
		// throw NumberFormatException out of onCreate. With either extra missing, mode stays null
		// until the menu is prepared.
		if (lat != null && lon != null) {
			mRcvLatLng = new LatLng(Double.parseDouble(lat),
					Double.parseDouble(lon));
			mLocation = place;
			mode = OPEN_LOCATION_MODE;
		}
	}

	/**
	 * Called from onPrepareOptionsMenu, so initMenu must already have set mSendMenu. It decides
	 * mode from the OPEN_LOCATION_MODE boolean extra alone and overwrites what setLatLng chose;
	 * coordinates without that extra end up in send mode.
	 */
	private void setMenuMode() {
		Intent intent = getIntent();
		boolean isOpenLocationMode = intent.getBooleanExtra(OPEN_LOCATION_MODE,
				false);
		if (isOpenLocationMode) {
			mSendMenu.setVisible(false);
			mode = OPEN_LOCATION_MODE;
		} else {
			mSendMenu.setVisible(true);
			mode = SEND_LOCATION_MODE;

			// Defaults to true, so the send icon is swapped for the done icon only when the caller
			// passes false.
			boolean hasSendIcon = intent.getBooleanExtra(HAS_SEND_ICON, true);
			if (!hasSendIcon) {
				mSendMenu.setIcon(R.drawable.ic_menu_done);
			}
		}
	}

	private void initMenu(Menu menu) {
		mSendMenu = menu.findItem(R.id.send_location);
		mSendMenu.setIcon(mThemeManager
				.getThemeDrawable("ic_send_holo_light"));
		mSendMenu.setOnMenuItemClickListener(mSendMapByTextListener);

		mLocationMenu = menu.findItem(R.id.btn_location);
		mLocationMenu.setOnMenuItemClickListener(mRequstLocationListener);
	}

	private void setupActionBar() {
		final ActionBar actionBar = getActionBar();

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		actionBar.setCustomView(R.layout.actionbar_title_map);

		actionBar.setBackgroundDrawable(mThemeManager
				.getThemeDrawable("action_bar_item_background"));

		actionBar.setStackedBackgroundDrawable(mThemeManager
				.getThemeDrawable("action_bar_item_background"));

		actionBar.setSplitBackgroundDrawable(mThemeManager
				.getThemeDrawable("application_bottom_panel"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.google_map_activity_menu, menu);
		initMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		setMenuMode();
		return super.onPrepareOptionsMenu(menu);
	}

	private OnMenuItemClickListener mSendMapByTextListener = new OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			boolean result = false;
			if (mLocation != null && camPosition != null) {
				String location = mLocation;
				String latitude = String.valueOf(camPosition.target.latitude);
				String longitude = String.valueOf(camPosition.target.longitude);
				String suffix = SUF_GOOGLE_LINK + mLanguage;
				Intent intent = new Intent();
				intent.putExtra(TYPE, TEXT_LOCATON);
				intent.putExtra(LOCATION, LEFT_FLAG + location + ", "
						+ PRE_GOOGLE_LINK + latitude + "," + longitude
						+ suffix + RIGHT_FLAG);
				setResult(RESULT_OK, intent);
				finish();
				result = true;
			}
			return result;
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	private OnMenuItemClickListener mRequstLocationListener = new OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// If no provider is enabled, updates are requested again before the map is re-centred;
			// isProviderWork relies on mLocMan already having been assigned in onResume.
			if (!isProviderWork()) {
				registLocationService();
			}
			setUpMapIfNeeded();
			return true;
		}
	};

	@Override
	protected void onResume() {

		super.onResume();

		// Order matters: checkPreEnv sets mLanguage and mIsNetworkAvl, and registLocationService
		// assigns mLocMan, all before setUpMapIfNeeded reads the last known location.
		checkPreEnv();
		registLocationService();

		setUpMapIfNeeded();
		MobclickAgent.onResume(this);
	}

	private void checkPreEnv() {
		OnClickListener checkNetworkListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				GoogleMapActivity.this.finish();
			}
		};
		if (!MessageUtils.isNetworkAvl(this)) {

			// mode only ever holds one of the two constants or null, so the identity check matches
			// the constant itself. Without network, send mode gets a non-cancelable dialog whose
			// only button finishes the activity; open mode, or a mode still null, gets a toast
			// instead.
			if (SEND_LOCATION_MODE == mode) {
				new AlertDialog.Builder(this)
						.setIcon(R.drawable.art_dialog_notice)
						.setTitle(R.string.network_warning_title)
						.setMessage(R.string.network_warning_message)
						.setPositiveButton(R.string.network_warning_positive,
								checkNetworkListener).setCancelable(false)
						.show();
			} else {
				Toast.makeText(GoogleMapActivity.this,
						R.string.network_warning_message, Toast.LENGTH_SHORT)
						.show();
			}
			mIsNetworkAvl = false;
		}

		checkLanguage();
	}

	private void checkLanguage() {
		// A language such as "zh" or any value starting with it maps to "zh"; any other, such as
		// "fr", falls back to "en".
		if (MessageUtils.getLocaleLanguage().startsWith("zh")) {
			mLanguage = "zh";
		} else {
			mLanguage = "en";
		}
	}

	private void initLatLng() {
		// A received position takes priority in open mode; otherwise the device's last known
		// position is used, which may be null.
		if (mode == OPEN_LOCATION_MODE && mRcvLatLng != null) {
			mLatLng = mRcvLatLng;
		} else {
			mLatLng = getMyLatLng();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unRegLocationService();
		MobclickAgent.onPause(this);
	}

	private boolean isProviderWork() {
		// True if at least one of the GPS, network or passive providers is enabled.
		return mLocMan.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| mLocMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				|| mLocMan
						.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
	}

	private void setUpMapIfNeeded() {

		// getMap can return null while the map is unavailable; setup is then skipped and retried
		// on the next resume or location-button click. Once mMap is set, later calls only redo
		// setUpMap.
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();

			if (mMap != null) {
				setUpMap();
			}
		} else {
			setUpMap();
		}
	}

	private void setUpMap() {
		mMap.setOnMapClickListener(this);
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnMarkerClickListener(this); 

		mMap.setOnMapLongClickListener(this);
		mMap.setOnCameraChangeListener(this);
		// Every call re-attaches the listeners and re-centres the camera at zoom level 15. If no
		// position is known, the point last saved by getMyLatLng is used, or 0,0 when none was
		// ever saved.
		initLatLng();
		if (mLatLng != null) {

			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 15));
		} else {

			mLatLng = getSharePrefer();
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 15));
			Toast.makeText(GoogleMapActivity.this, R.string.no_map_provider,
					Toast.LENGTH_SHORT).show();
		}
	}

	private LatLng getMyLatLng() {

		LatLng latlng = null;
		// Tries GPS, then network, then passive, taking the first non-null last known fix. A fix
		// that is found is also stored as the fallback that setUpMap reads.
		Location loc = mLocMan
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc == null) {
			loc = mLocMan
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (loc == null) {

			loc = mLocMan
					.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		}
		if (loc != null) {
			latlng = new LatLng(loc.getLatitude(), loc.getLongitude());
			saveInSharePrefer(latlng);
		} else {
			Toast.makeText(GoogleMapActivity.this, R.string.no_map_provider,
					Toast.LENGTH_SHORT).show();
		}
		return latlng;
	}

	private void saveInSharePrefer(LatLng latLng) {
		SharedPreferences latLngPre = getSharedPreferences(LOCATION,
				Context.MODE_PRIVATE);
		// Coordinates are stored as floats, so only about seven significant digits survive; each
		// value is committed in its own edit.
		latLngPre.edit().putFloat("latitude",
				(float) latLng.latitude).commit();
		latLngPre.edit().putFloat("longitude",
				(float) latLng.longitude).commit();
	}

	private LatLng getSharePrefer() {

		// Missing keys read as 0, giving the point 0,0.
		Double latitude = (double) getSharedPreferences(LOCATION,
				Context.MODE_PRIVATE).getFloat("latitude", 0);
		Double longitude = (double) getSharedPreferences(LOCATION,
				Context.MODE_PRIVATE).getFloat("longitude", 0);
		return new LatLng(latitude, longitude);
	}

	@Override
	public void onMapClick(LatLng point) {
	}

	@Override
	public void onMapLongClick(LatLng point) {
	}

	@Override
	public void onCameraChange(final CameraPosition position) {

		// camPosition always holds the newest position, and the posted runnable compares against
		// it.
		camPosition = position;
		if (mode == SEND_LOCATION_MODE) {
			mLatLng = position.target;
			// Reverse geocoding does network I/O, so each camera move gets its own thread, and the
			// result goes back to the main thread through mHandler. For example, if the camera
			// moves from A to B before A's lookup returns, A's place is dropped and only B's is
			// written and marked.
			new Thread(new Runnable() {

				@Override
				public void run() {
					final String place = getMyPlace(position.target);
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// Only the lookup for the latest camera position is applied.
							if (position != camPosition) {
								return;
							}
							mLocation = place;
							Message msg = new Message();
							msg.what = CHOOSE_LOCATION;
							msg.obj = position.target;
							mHandler.sendMessage(msg);
						}
					});
				}
			}).start();
		} else if (mode == OPEN_LOCATION_MODE) {
			// In open mode the marker is placed at the received position wherever the camera has
			// moved.
			Message msg = new Message();
			msg.what = OPEN_LOCATION;
			mHandler.sendMessage(msg);
			mLatLng = mRcvLatLng;

		}
	}

	/**
	 * Requests a URL such as GEO_DECODE_URL + "31.2,121.5&sensor=false&language=en" and reads the
	 * whole reply as UTF-8 text. An I/O failure leaves the buffer empty or partial. An empty
	 * buffer, unparseable JSON or an empty results array all raise JSONException, and then the
	 * method returns "" rather than null.
	 */
	private String getMyPlace(LatLng latLng) {
		String address;
		double lat = latLng.latitude;
		double lng = latLng.longitude;
		URL url;
		StringBuilder bufferString = new StringBuilder();
		try {
			url = new URL(GEO_DECODE_URL + Double.toString(lat) + ","
					+ Double.toString(lng) + "&sensor=false&language="
					+ mLanguage);

			URLConnection uCon;
			InputStream is = null;
			try {
				uCon = url.openConnection();
				is = uCon.getInputStream();
				InputStreamReader ireader = new InputStreamReader(is, "utf-8");
				BufferedReader bf = new BufferedReader(ireader);
				String line = bf.readLine();
				while (line != null) {

					bufferString.append(line);
					line = bf.readLine();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				StreamUtils.close(is);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			JSONObject jsonObject = new JSONObject(bufferString.toString());
			JSONArray array = jsonObject.getJSONArray("results");

			// Only the first result's formatted_address is used.
			JSONObject c = array.getJSONObject(0);
			String formAddress = c.getString("formatted_address");
			address = removePostcode(formAddress);
		} catch (JSONException e) {
			e.printStackTrace();
			address = "";
		}
		return address;
	}

	/**
	 * Cuts the address at the first occurrence of the post_code string resource. For example, with
	 * that string written as P, "Street 5, City P 200000" becomes "Street 5, City "; an address
	 * without it is returned unchanged.
	 */
	private String removePostcode(String formAddress) {
		String postCode = getResources().getString(R.string.post_code);
		String newFormAddress = formAddress;
		if (formAddress == null) {
			newFormAddress = null;
		} else if (formAddress.contains(postCode)) {
			newFormAddress = formAddress.substring(0,
					formAddress.indexOf(postCode));
		}
		return newFormAddress;
	}

	/**
	 * Created on the main thread, so both cases run there and may touch the map. Each case relies
	 * on addMarker having set marker before it is read. CHOOSE_LOCATION carries the target LatLng
	 * in obj, while OPEN_LOCATION uses mRcvLatLng.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case CHOOSE_LOCATION:
				addMarker((LatLng) msg.obj);
				// The info window opens only for a non-empty place name, and in send mode only
				// while the network was found available.
				if (!marker.isInfoWindowShown() && mIsNetworkAvl
						&& !TextUtils.isEmpty(mLocation)) {
					marker.showInfoWindow();
				}
				break;
			case OPEN_LOCATION:
				addMarker(mRcvLatLng);
				if (!marker.isInfoWindowShown() && !TextUtils.isEmpty(mLocation)) {
					marker.showInfoWindow();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Requests updates from all three providers with no minimum time or distance. The listener
	 * ignores them, and positions are read through getLastKnownLocation instead.
	 */
	private void registLocationService() {
		mLocMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mLocMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
				mLocationListener);
		mLocMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
				mLocationListener);
		mLocMan.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0,
				mLocationListener);
	}

	private void unRegLocationService() {
		// Updates are removed whether or not any provider is enabled.
		mLocMan.removeUpdates(mLocationListener);
	}

	/**
	 * Drops the marker from 100 pixels above mLatLng down to mLatLng with a bounce over 1500 ms,
	 * moving it every 16 ms on the main thread. For example, at 750 ms the interpolator input is
	 * 0.5, and the marker sits a fraction t of the way from the start to the target. Returning
	 * false keeps the map's default marker-click behaviour.
	 */
	@Override
	public boolean onMarkerClick(final Marker marker) {
		
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		
		Projection proj = mMap.getProjection();
        // The animation ends at mLatLng, not at the clicked marker's own position.
        final LatLng location = new LatLng(mLatLng.latitude, mLatLng.longitude);
        Point startPoint = proj.toScreenLocation(location);
        startPoint.offset(0, -100);
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new BounceInterpolator();
        
        handler.post(new Runnable() {
        
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float)elapsed / 1500);
                double lng = t * location.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * location.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
		return false;
	}

	/**
	 * Supplies the whole info window, so getInfoContents is not consulted. One inflated view is
	 * reused, and only its text is refreshed for each marker.
	 */
	class CustomInfoWindowAdapter implements InfoWindowAdapter {
		private final View mWindow = getLayoutInflater().inflate(
				R.layout.map_custom_info, null);

		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker arg0) {
			return null;
		}

		private void render(Marker marker, View view) {
			String title = marker.getTitle();
			TextView titleUi = ((TextView) view
					.findViewById(R.id.text_info_on_map));
			if (title != null) {
				titleUi.setText(title);
			} else {
				// A marker without a title, such as one placed before any lookup set mLocation,
				// shows "...".
				titleUi.setText("...");
			}
		}
	}

	/**
	 * Every callback is empty; this listener exists so updates can be requested in
	 * registLocationService and removed in onPause.
	 */
	private final LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
		}
	};
}
