package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows a received location message on a map: one marker at the shared position, with the camera
 * centred on it.
 */
public class ShowMapActivty extends BaseActivity {

	private static final String INTENT_LATITUDE = "intent_latitude";
	private static final String INTENT_LONGITUDE = "intent_longitude";

	/**
	 * Same zoom level as MsgLocationShareActivity uses for the sender's own position.
	 */
	private static final float MAP_ZOOM = 15f;

	private double mLatitude;
	private double mLongitude;

	public static Bundle getBundle(double latitude, double longitude) {
		Bundle bundle = new Bundle();
		bundle.putDouble(INTENT_LATITUDE, latitude);
		bundle.putDouble(INTENT_LONGITUDE, longitude);
		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setIcon(AppUtils.getAppResources().getDrawable(R.drawable.statusbar_icon));
		}
		setCustomTitle(AppUtils.getAppString(R.string.SHARELOCATION_title));

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}
		mLatitude = extras.getDouble(INTENT_LATITUDE);
		mLongitude = extras.getDouble(INTENT_LONGITUDE);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (mapFragment == null) {
			mapFragment = new SupportMapFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mapFragment).commit();
		}
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				showLocation(googleMap);
			}
		});
	}

	private void showLocation(GoogleMap map) {
		LatLng position = new LatLng(mLatitude, mLongitude);
		map.clear();
		// Hue 210 is the marker colour the sending screen uses.
		map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.defaultMarker(210)));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, MAP_ZOOM));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
