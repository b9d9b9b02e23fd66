/*
 * Lets the user share their current map position as a chat message. LocationAddressFinder is
 * connected in onStart and disconnected in onStop, and onLocationChanged receives the location
 * fixes. Each fix is stored in mLatitude/mLongitude and redrawn as a single marker whose snippet
 * is filled with an address when one comes back. Tapping the share button calls sendLocation,
 * which takes an asynchronous map snapshot, crops and compresses it into a preview, and sends a
 * location message. The map is only usable after getMapAsync delivers it, so marker updates before
 * then are skipped.
 */
package com.belbelio.android.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.callator.android.R;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ConversationUtils;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.MessageHelper;
import com.belbelio.android.util.location.AddressCallback;
import com.belbelio.android.util.location.LocationAddressFinder;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.animation.RoundButtonDrawables;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.Participant;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class MsgLocationShareActivity extends BaseActivity implements LocationListener {

    /**
     * Bundle keys shared by getBundle (which writes them) and onCreate (which reads them back from
     * the intent extras).
     */
    private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
    private static final String INTENT_CHAT_ID = "intent_chat_id";
    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";
    private Marker mMarker;

    private long mChatId;
    private GoogleMap mMap;
    /**
     * Both coordinates start at 0.0, and sendLocation treats 0.0/0.0 as "no fix received yet".
     */
    private Double mLatitude = 0.0;
    private Double mLongitude = 0.0;
    private boolean mForNewMsg;
    private ArrayList<Participant> participants;
    /**
     * Set on every onResume and cleared by the next updateMarker, so the camera zooms to the
     * position only once per resume.
     */
    private boolean needToZoom = false;
    /**
     * Guards against double taps on share: set before the conversation and snapshot work starts,
     * and reset only if conversation creation fails.
     */
    private boolean mSending = false;

    LocationAddressFinder locationUtil;

    /**
     * Builds the extras that onCreate expects; participants are only used when forNewMsg is true,
     * to create the conversation before sending.
     */
    public static Bundle getBundle(long chatId, boolean forNewMsg, ArrayList<Participant> participants) {
        Bundle b = new Bundle();
        b.putLong(INTENT_CHAT_ID, chatId);
        b.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
        b.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
        return b;
    }

    /**
     * Centre-crops a bitmap to at most 600x600 and encodes it as JPEG at quality 25. Example: a
     * 1080x1920 snapshot gives x = 540-300 = 240 and y = 960-300 = 660, so the crop is the middle
     * 600x600 region. A 500x800 bitmap keeps its full width (x=0, w=500) and gets y = 100, h =
     * 600. Returns null if cropping or encoding throws.
     */
    @SuppressLint("UseValueOf")
    private byte[] getThumbnail(final Bitmap bitmap) {
        byte[] bitmapByteArr = null;
        Bitmap cropedBitmap = null;
        try {
            if ((bitmap.getHeight() > 600) || (bitmap.getWidth() > 600)) {
                int y = 0, x = 0;
                int h = bitmap.getHeight();
                int w = bitmap.getWidth();
                if (bitmap.getHeight() > 600) {
                    y = (bitmap.getHeight() / 2) - 300;
                    h = 600;
                }
                if (bitmap.getWidth() > 600) {
                    x = (bitmap.getWidth() / 2) - 300;
                    w = 600;
                }
                if (x < 0) {
                    x = 0;
                }
                if (y < 0) {
                    y = 0;
                }
                cropedBitmap = Bitmap.createBitmap(bitmap, x, y, w, h);
            } else {
                cropedBitmap = bitmap;
            }

            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            cropedBitmap.compress(Bitmap.CompressFormat.JPEG, 25, stream);
            bitmapByteArr = stream.toByteArray();

        } catch (final Exception e) {
            e.printStackTrace();
        }
        return bitmapByteArr;
    }

    private void sendLocation() {
        // A 0.0/0.0 position means no location has arrived. The dialog's OK button closes the
        // activity instead of sending.
        if (mLatitude == 0.0 && mLongitude == 0.0) {
            DialogUtils.buildAndShowDialog(MsgLocationShareActivity.this,
                                           AppUtils.getAppString(R.string.WARNING_no_internet_connection),
                                           AppUtils.getAppString(R.string.WARNING_no_internet_connection_body),
                                           AppUtils.getAppString(R.string.COMMON_ok),
                                           new ZalteriaDialog.PositiveListener() {
                @Override
                public void onClick() {
                    MsgLocationShareActivity.this.finish();
                }
            }, null, null);
            return;
        }
        if (mSending) {
            return;
        }
        mSending = true;
        if (mForNewMsg) {
            // A negative id means the conversation could not be created, so the send is abandoned
            // and the button works again.
            mChatId = ConversationUtils.createConversation(participants, this);
            if (mChatId < 0) {
                mSending = false;
                return;
            }
        }
        // The message is built inside the snapshot callback because the preview image only exists
        // once the map has rendered. The activity finishes there after sending, and after opening
        // the new conversation when this is a new chat.
        GoogleMap.SnapshotReadyCallback snapshotCallback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                final MessageHelper messageHelper = new MessageHelper(mChatId);
                messageHelper.setLocation(mLatitude, mLongitude);
                messageHelper.setAttachmentPreview(getThumbnail(bitmap));
                messageHelper.setAttachmentType(ZKMessage.ZKAttachmentType.LOCATION);
                messageHelper.sendMessage();
                if (mForNewMsg) {
                    setResult(RESULT_OK);
                    ConversationUtils.openConversation(MsgLocationShareActivity.this, mChatId);
                }
                finish();
            }
        };
        mMap.snapshot(snapshotCallback);
    }

    private void setUpMap() {
        // Enable MyLocation Layer of Google Map
        mMap.setMyLocationEnabled(true);
    }

    /**
     * Requests the map asynchronously. Until onMapReady runs, mMap stays null, and updateMarker
     * returns early.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    if (mMap != null) {
                        setUpMap();
                    }
                }
            });
        }
    }

    /**
     * Keeps exactly one marker on the map: clear() removes the previous one before the new marker
     * is added.
     */
    private void updateMarker(double latitude, double longitude) {
        if (mMap == null) {
            return;
        }
        mMap.clear();

        // The address lookup is asynchronous. Its callback sets the snippet on whatever mMarker
        // holds when it fires, which is normally the marker added just below. Lookup errors are
        // ignored.
        locationUtil.requestAddress(latitude, longitude, new AddressCallback() {
            @Override
            public void getAddress(String address) {
                mMarker.setSnippet(address);
            }

            @Override
            public void errorMessage(String error) {
            }
        });

        mMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                                 .title("Current Location")
                                 .icon(BitmapDescriptorFactory.defaultMarker(210)));
        if (needToZoom) {
            needToZoom = false;
            // Zoom level 15 is applied only on the first fix after each resume. Later fixes move
            // the marker without moving the camera.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15f));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_location_share);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        setCustomTitle(AppUtils.getAppString(R.string.SHARELOCATION_title));
        getSupportActionBar().setIcon(AppUtils.getAppResources().getDrawable(R.drawable.statusbar_icon));

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The chat id defaults to -1 when the extra is absent. For new messages it is replaced
            // by the id of the conversation created in sendLocation.
            mChatId = extras.getLong(INTENT_CHAT_ID, -1);
            mForNewMsg = extras.getBoolean(INTENT_FOR_NEW_MSG, false);
            mForNewMsg = extras.getBoolean(INTENT_FOR_NEW_MSG, false);
            participants = (ArrayList<Participant>) extras.getSerializable(INTENT_FOR_PARTICIPANTS);
        }

        // The activity is the only LocationListener here. It is handed to the finder, which must
        // exist before onStart calls connect.
        locationUtil = new LocationAddressFinder(this, this);
        setUpMapIfNeeded();

        ZalteriaButton shareButton = (ZalteriaButton) findViewById(R.id.share_button);
        RoundButtonDrawables rbd = new RoundButtonDrawables(this);
        rbd.setBottomCorners();
        AppUtils.setBackgroundCompat(shareButton, rbd.getButtonDrawable());
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLocation();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled. Only the up/home item has an effect, which is to
        // close the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored, so the stored coordinates keep their last value.
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            mLatitude = latitude;
            mLongitude = longitude;
            updateMarker(latitude, longitude);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        needToZoom = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        locationUtil.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationUtil.disconnect();
    }
}
