/*
 * Turns a latitude and longitude into a readable address and, once connected, sends fused location
 * updates to a listener supplied by the caller. The constructor builds the API client and a
 * low-power location request but does not connect. connect() starts the connection, and the
 * connection callback checks Play Services before requesting updates; disconnect() removes them
 * again. requestAddress() uses the platform Geocoder in a background task when one is present, and
 * an HTTP geocoding service otherwise or when the Geocoder finds nothing. Results and errors reach
 * the caller through AddressCallback, and the dialog and resolution paths cast the stored Context
 * to Activity.
 */
package com.belbelio.android.util.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentSender;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationAddressFinder {

    private static final String TAG = LocationAddressFinder.class.getSimpleName();
    /**
     * Used for the API client, the Geocoder, system services and dialogs, and cast to Activity
     * wherever a dialog or a resolution is started.
     */
    private Context context;
    private GoogleApiClient apiClient;
    /**
     * Receives each fused location update; the same instance is passed to both request and remove,
     * so disconnect can unregister it.
     */
    private com.google.android.gms.location.LocationListener locationListener;
    private LocationRequest locationRequest;

    /**
     * Updates start only after the client connects and Play Services report success; otherwise
     * checkPlayServices shows its dialog and no request is made.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            if (checkPlayServices()) {
                startLocationUpdates();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {

        }
    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // A resolvable failure is handed to the Activity with request code 900. Any other
            // failure shows the platform error dialog with the same request code.
            if (connectionResult.hasResolution()) {
                try {
                    // If the resolution intent cannot be sent, the exception is caught and nothing
                    // is shown.
                    connectionResult.startResolutionForResult(((Activity)context), 900);
                } catch (IntentSender.SendIntentException e) {

                }
            } else {

                android.app.Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), (Activity) context, 900);
                // getErrorDialog can return null, so the dialog is shown only when one was built.
                if (dialog != null) {
                    dialog.show();
                }
            }

        }
    };

    /**
     * Builds the client and the request without connecting; callers must call connect() before any
     * updates arrive and disconnect() to stop them.
     */
    public LocationAddressFinder(Context context, LocationListener listener){
        this.context = context;
        this.locationListener = listener;
        buildApiClient(context);
        createLocationRequest();
        isLocationEnabled();
    }

    /**
     * Creating google api client object
     * */
        private synchronized void buildApiClient(Context context) {
        // Both listeners are registered before build, so connection success and failure are routed
        // to the two callback fields above.
        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .addApi(LocationServices.API)
                .build();
    }


    /**
     * Method to fetch address information from web service
     * @param latitude
     * @param longitude
     */
    private String fetchAddressFromWeb(double latitude, double longitude, AddressCallback callback) {

        // Stays null when the status is not 200, when the request fails, or when results is empty;
        // callers treat null as no address.
        String address = null;

        // The coordinates use Java's default double formatting and the language uses the default
        // Locale's toString, for example latlng=52.5,13.4 with language=en_US.
        String geocodeUrl = "https://maps.googleapis.com/maps/api/geocode/json?latlng="+latitude+","+longitude+"&sensor=false&language=" +Locale.getDefault();
        HttpURLConnection conn = null;
        BufferedReader readStream = null;
        try {

            URL url = new URL(geocodeUrl);
            conn = (HttpURLConnection) url.openConnection();
            // HttpURLConnection throws here for HTTP error statuses such as 404, which goes to the
            // outer catch and reaches the callback as an error message.
            InputStream in = new BufferedInputStream(conn.getInputStream());

            readStream = new BufferedReader(
                    new InputStreamReader(in));
            StringBuffer streamData = new StringBuffer("");
            String inputLine = "";
            // Lines are joined again with the platform line separator before parsing; JSON ignores
            // the extra whitespace.
            String NL = System.getProperty("line.separator");
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                while ((inputLine = readStream.readLine()) != null) {
                    streamData.append(inputLine).append(NL);
                }

                JSONObject object = new JSONObject(streamData.toString());



                // A missing or non-array results value throws, and the outer handler reports it;
                // the inner try only covers the reads of each element.
                JSONArray resultsArray = (JSONArray) object.get("results");
                try{
                    // Scans results in order and stops at the first non-empty formatted_address;
                    // with addresses "" then "Main St", the loop stops at index 1. If an element
                    // lacks the key, getString throws, the inner catch reports it, and address
                    // keeps the last value read.
                    for (int i = 0; i < resultsArray.length(); i++) {
                        address = resultsArray.getJSONObject(i).getString("formatted_address");

                        if(!TextUtils.isEmpty(address)){
                            break;
                        }

                    }

                }catch (Exception e){
                    callback.errorMessage(e.getMessage());

                }
            }

        } catch (Exception e) {
            callback.errorMessage(e.getMessage());
        } finally {
            // Closing the reader and disconnecting run even when the request or the parsing fails;
            // an error while closing is ignored.
            if (readStream != null) {
                try {
                    readStream.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Callers treat null and empty alike: the thread path in requestAddress makes no callback,
        // and GeocodeTask passes an empty string.
        return address;
    }

    /**
     * Method to create location request with default values
     */
    private void createLocationRequest() {
        // Asks for an update every 5 seconds and accepts them as often as every second, at
        // low-power priority, which favours coarse accuracy.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        locationRequest.setFastestInterval(1000);
    }

    /**
     * Method to start location updates
     */
    private void startLocationUpdates() {
        // Needs a connected client, which is why it is called only from onConnected.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
    }

    /**
     * Method to stop location updates
     */
    private void stopLocationUpdates() {
        // Unregisters the same listener that was passed to requestLocationUpdates.
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
    }


    /**
     * Method to check the google play services availability
     * @return
     */
    private boolean checkPlayServices() {
        // Any result other than SUCCESS shows the platform error dialog and returns false, so
        // onConnected skips the update request.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)context, 900).show();
            return false;
        }
        return true;
    }

    /**
     * Method to connect api client
     */
    public void connect(){
        // Asynchronous: the outcome arrives later through connectionCallbacks or
        // connectionFailedListener.
        apiClient.connect();
    }


    /**
     * Method to get formatted address from given coordinates
     * @param latitude
     * @param longitude
     * @param callback
     */
    @SuppressLint("NewApi")
    public void requestAddress(final double latitude, final double longitude, final AddressCallback callback)
    {

        // When a platform geocoder backend exists, GeocodeTask does the lookup off the main thread
        // and delivers the result on it, without a progress dialog.
        if (Geocoder.isPresent()) {
            GeocodeTask task = new GeocodeTask(callback, false, latitude, longitude);
            task.execute();
        }else {

            // On this path the web service is called directly, so getAddress and errorMessage run
            // on this worker thread, and a null or empty address produces no callback at all.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String address = fetchAddressFromWeb(latitude, longitude, callback);
                    if(!TextUtils.isEmpty(address)){
                        callback.getAddress(address);
                    }
                }
            }).start();
        }


    }

    /**
     * Method to disconnect api client
     */
    public void disconnect(){
        // Updates are removed only while the client is connected; the client is disconnected
        // either way.
        if(apiClient.isConnected()){
            stopLocationUpdates();
        }
        apiClient.disconnect();
    }

    /**
     * Method to check the location availability
     * @return
     */
    public boolean isLocationEnabled() {
        // True if the GPS or the network provider is enabled; the network provider is checked only
        // when GPS is off.
        final LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        return lm.isProviderEnabled( LocationManager.GPS_PROVIDER ) ?
                true : lm
                .isProviderEnabled( LocationManager.NETWORK_PROVIDER );
    }


    /**
     * Task to fetch the address from geo-coder service
     */
    private class GeocodeTask extends AsyncTask<Void, Void, String> {

        private AddressCallback callback;
        /**
         * requestAddress always passes false, so no progress dialog is created on that path.
         */
        private boolean showProgress;
        private double latitude;
        private double longitude;
        /**
         * Created in onPreExecute only when showProgress is set, and deliverResult dismisses it
         * under the same condition.
         */
        private ProgressDialog progressDialog;

        public GeocodeTask(AddressCallback callback, boolean showProgress, double latitude, double longitude) {
            this.callback = callback;
            this.showProgress = showProgress;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = null;
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<android.location.Address> addresses = null;
            try {
                // Asks for at most one match; an IOException, for example with no network, leaves
                // addresses null and falls through to the web lookup.
                addresses = geocoder.getFromLocation(latitude,longitude, 1);
            } catch (IOException ioException) {

            }
            if (addresses != null && addresses.size() > 0) {

                android.location.Address address = addresses.get(0);


                // Joins the first address line, the locality and the country, using empty text for
                // any missing part; a match with no locality gives "12 Main St, , France".
                result =  String.format(
                        "%s, %s, %s",
                        address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "",
                        address.getLocality() != null ? address.getLocality() : "",
                        address.getCountryName() != null ? address.getCountryName() : "");
            }else{
                // The web fallback runs on the task's background thread, so any error it reports
                // reaches the callback from there, before onPostExecute.
                result = fetchAddressFromWeb(latitude, longitude, callback);
            }
            return result;
        }

        protected void onPreExecute() {
            if (showProgress) {
                progressDialog = ProgressDialog.show(context, "", "Please wait..");
            }
        }

        protected void onPostExecute(String result)

        {
            deliverResult(result); // deliver the geocode address
        }

        protected void deliverResult(String result)
        {
            if (showProgress)
            {
                progressDialog.dismiss();
            }
            // Runs on the main thread; a null or empty result becomes "", so this path always
            // calls getAddress, unlike the thread fallback in requestAddress.
            callback.getAddress(TextUtils.isEmpty(result) ? "" : result);
        }

    }

}
