/*
 * Shows a Baidu map in one of two modes. In pick mode the user pans the map: each finished move
 * reverse-geocodes the center through ApiHelper.geocode and lists the center and nearby places,
 * and Send returns the chosen place as an activity result and a broadcast. In view mode, entered
 * when the intent names a message or a PoiLocation, the target gets a marker and an info window,
 * and Send opens Baidu navigation from the current fix. A repeating LocationClient feeds
 * currentLocation. Each fix reschedules mapReadyTask, which waits for the map projection and, the
 * first time in pick mode, centers on the fix. The last fix is saved to shared preferences on
 * destroy and reloaded as the next opening center.
 */
package com.beltatra.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.beltatra.app.IMClientApplication;
import com.beltatra.data.MessageStore;
import com.beltatra.model.Message2;
import com.beltatra.model.PoiLocation;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.StateStore;
import com.beltatra.session.ApiHelper.ResultCallback;
import com.beltatra.util.CoordinateUtils;
import com.beltatra.util.FullScreenUtils;
import com.beltatra.utils.DebounceTask;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * Acts as its own click, map-status, geocoder and POI-search listener, and as the StateStore whose
 * save and load keep the last fix.
 */
@RuntimePermissions
public class BaiduMapActivity extends BaseFragmentActivity implements View.OnClickListener, BaiduMap.OnMapStatusChangeListener, OnGetGeoCoderResultListener, OnGetPoiSearchResultListener, StateStore {

    private static final String TAG = BaiduMapActivity.class.getSimpleName();
    /**
     * Action of the broadcast sent with the activity result when a place is picked; it carries the
     * PoiLocation under EXTRA_LOCATION.
     */
    public final static String BROADCAST_ACTION = "baiduMapLocationResult";
    /**
     * Result extra holding the picked place as MapAddress JSON, with its Baidu and converted
     * Google coordinates.
     */
    public final static String EXTRA_ADDRESS = "baiduMapAddress";
    public final static String EXTRA_LOCATION = "baiduMapLocation"; // PoiLocation Serializable

    /**
     * Intent keys read by onCreate: a message UUID or a MAP_LOCATION each switch to view mode, and
     * PUSHING controls the closing slide animation.
     */
    public final static String MAP_LOCATION_MESSAGE_UUID = "mapLocationMessageUUID";
    public final static String MAP_LOCATION = "mapLocation";
    public final static String PUSHING = "pushing";

    /**
     * Preference keys for the last fix, stored as strings by save and parsed back by load.
     */
    private final static String STATE_MAP_LOCATION_LAT = "mapLocationLat";
    private final static String STATE_MAP_LOCATION_LNG = "mapLocationLng";

    private MapView mapView;
    BaiduMap baiduMap;
    private Button backButton, sendButton;
    private ImageView chatBackButton;
    private ImageButton gpsButton;
    private TextView titleText, addressText;
    private ListView poiList;
    private ImageView centerMarker;
    private FrameLayout infoWindowView;
    /**
     * Target sources in view mode; getTargetLatLng prefers mapLocation when both are set.
     */
    private Message2 mapMessage;
    private PoiLocation mapLocation;
    private boolean pushing;
    /**
     * True until the intent names a target; chooses between picking a place and showing one.
     */
    private boolean pickMode = true;
    /**
     * Fix from an earlier session, used as the first map center in pick mode before a new fix
     * arrives.
     */
    private LatLng savedLocation;
    /**
     * Center of the latest lookup request; a lookup of the same point is skipped, and replies are
     * dropped unless they match it.
     */
    private LatLng mapCenter;

    LocationClient locationClient;

    /**
     * Latest accepted fix; null until the listener gets a usable one, and needed by navigation and
     * moveToMyLocation.
     */
    private BDLocation currentLocation;
    /**
     * Set when a list entry is tapped, so the lookup after the resulting map move is skipped and
     * that entry stays selected.
     */
    LatLng pendingTarget;

    PoiAdapter poiAdapter;

    /**
     * Place that Send returns and the list marks with its check icon; getView compares it by
     * reference.
     */
    MapAddress selectedAddress;
    /**
     * Entry for the center point itself, always first in the list.
     */
    private MapAddress centerAddress;

    /**
     * Lets the first ready pass center the map on the fix once; the retry button of the error
     * dialog clears it too.
     */
    private boolean autoCenter = true;
    private boolean firstStatusChange = true;
    private int updateCount = 0;

    /**
     * Calls reverseGeocodeCenter when its debounce fires.
     */
    private DebounceTask addressTask = new DebounceTask() {
        @Override
        protected final void onTriggered() {
            reverseGeocodeCenter();
        }
    };

    public LocationListener locationListener = new LocationListener();

    // retry until the map projection is available
    private DebounceTask mapReadyTask = new DebounceTask() {
        @Override
        protected final void onTriggered() {

            // Cancel before schedule, so only one retry is pending at a time.
            if (baiduMap.getProjection() == null) {
                mapReadyTask.cancel();
                mapReadyTask.schedule(100);
                return;
            }
            // In pick mode the first ready pass jumps to the fix and looks up its address;
            // clearing autoCenter keeps later fixes from moving a map the user is panning.
            if (autoCenter && pickMode) {
                moveToMyLocation();
                reverseGeocodeCenter();
                autoCenter = false;
            }
            // View mode has no address lookup, so Send (navigate) is enabled once a fix and the
            // projection both exist.
            if (!pickMode) {
                sendButton.setEnabled(true);
            }
            updateCount++;
        }
    };

    /**
     * Row views cached on each list item view, so getView looks them up only once per view.
     */
    public final class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView selectedIcon;
    }

    /**
     * Starts the map with PUSHING set, so exit plays the reverse slide. A non-null mapLocation
     * opens view mode and null opens pick mode. A requestCode above zero asks for a result.
     * context is cast to Activity on every path, so it must be one.
     */
    public static void launch(Context context, PoiLocation mapLocation, int requestCode) {
        Intent intent = new Intent(context, BaiduMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(BaiduMapActivity.PUSHING, true);
        if (mapLocation != null) bundle.putSerializable(BaiduMapActivity.MAP_LOCATION, mapLocation);
        intent.putExtras(bundle);
        if (requestCode > 0) ((Activity) context).startActivityForResult(intent, requestCode);
        else context.startActivity(intent);

        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Base-class flags are set before super.onCreate runs.
        bindServiceEnabled = false;
        receiverEnabled = false;
        // The Baidu map SDK has to be initialized before the layout inflates its MapView; a
        // failure is only printed and startup goes on.
        try {
            SDKInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_map);

        // The message UUID and MAP_LOCATION each turn pick mode off; the message is looked up in
        // MessageStore by its UUID.
        if (getIntent().hasExtra(MAP_LOCATION_MESSAGE_UUID)) {
            pickMode = false;
            getApplication();
            mapMessage = MessageStore.getInstance().findMessageByUuid(getIntent().getStringExtra(MAP_LOCATION_MESSAGE_UUID));
        }
        if (getIntent().hasExtra(PUSHING)) {
            pushing = getIntent().getBooleanExtra(PUSHING, false);
        }
        if (getIntent().hasExtra(MAP_LOCATION)) {
            mapLocation = (PoiLocation) getIntent().getSerializableExtra(MAP_LOCATION);
            pickMode = false;
        }

        chatBackButton = (ImageView) findViewById(R.id.button_chat_back);
        chatBackButton.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.button_back);
        backButton.setOnClickListener(this);
        sendButton = (Button) findViewById(R.id.button_send);
        // Send stays disabled until an address is found (pick mode) or a fix is ready (view mode).
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(this);
        gpsButton = (ImageButton) findViewById(R.id.button_gps_position);
        gpsButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.text_map_title);
        titleText.setText(getString(R.string.title_activity_baidu_map));

        infoWindowView = (FrameLayout) findViewById(R.id.text_map_parent);
        addressText = (TextView) findViewById(R.id.text_map_address);
        centerMarker = (ImageView) findViewById(R.id.image_map_center);
        poiList = (ListView) findViewById(R.id.list_map_poi);
        mapView = (MapView) findViewById(R.id.baidu_map);
        mapView.showZoomControls(false);
        baiduMap = mapView.getMap();
        // Map status callbacks drive the center address lookup.
        baiduMap.setOnMapStatusChangeListener(this);

        // Map and location setup wait on this permission request; initLocation carries the
        // matching @NeedsPermission annotation.
        LocationPermissionHelper.requestLocationPermission(this);

        FullScreenUtils.applyFullScreenPadding(findViewById(R.id.top));
    }

    /**
     * Returns the first child of the content frame, which is the root of the layout set by
     * setContentView.
     */
    private static ViewGroup getContentRoot(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
        return (ViewGroup) decorView.getChildAt(0);
    }

    /**
     * Builds the mode-specific UI, then starts repeating location updates; it runs the same steps
     * as initLocation.
     */
    private void setUpLocation() {
        baiduMap.setMyLocationEnabled(true);

        if (pickMode) {
            sendButton.setText(getString(R.string.use_map_location));
            poiAdapter = new PoiAdapter(this);
            poiList.setAdapter(poiAdapter);
            poiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedAddress = (MapAddress) poiAdapter.getItem(i);
                    poiAdapter.notifyDataSetChanged();
                    // the move to the picked place looks up no address, so the pick stays selected
                    pendingTarget = selectedAddress.location;
                    baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(selectedAddress.location.latitude, selectedAddress.location.longitude)));
                }
            });
            // The saved fix, if any, sets the opening center at zoom 17.
            load(PreferenceManager.getDefaultSharedPreferences(this), this);
            if (savedLocation != null) {
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(savedLocation, 17);
                baiduMap.setMapStatus(u);
            }
        } else {
            sendButton.setText(getString(R.string.navigate_to_location));
            // View mode draws the target and centers on it at zoom 17.
            showTarget();
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(getTargetLatLng(), 17);
            baiduMap.setMapStatus(u);
        }

        locationClient = new LocationClient(getApplicationContext());
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setNeedDeviceDirect(true);
        option.setIsNeedAddress(true);
        option.setProdName("banbi");
        // bd09ll matches the Baidu coordinates used by the map and by PoiLocation. Updates repeat
        // every 8000 ms with a 15000 ms timeout.
        option.setCoorType("bd09ll");
        option.setScanSpan(8 * 1000);
        option.setTimeOut(15 * 1000);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        locationClient.setLocOption(option);
        locationClient.start();

        locationClient.getVersion();
        DebugLog.d();
    }

    /**
     * Draws the target marker and an info window with its address in view mode; it returns at once
     * in pick mode.
     */
    private void showTarget() {
        if (pickMode) return;
        poiList.setVisibility(View.GONE);
        addressText.setText(getTargetAddressText());
        centerMarker.setVisibility(View.GONE);
        // Clearing first keeps repeated calls from stacking markers.
        baiduMap.clear();
        baiduMap.addOverlay(new MarkerOptions().position(getTargetLatLng()).zIndex(1).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_location)));

        // infoWindowView comes from the layout, and a view may have only one parent, so it is
        // detached before the InfoWindow takes it.
        if (infoWindowView.getParent() != null) {
            ((ViewGroup) infoWindowView.getParent()).removeView(infoWindowView);
        }
        // A bottom padding of 25 dp lifts the window's content above the marker icon.
        int factor = DensityUtils.dpToPx(getBaseContext(), 25);

        infoWindowView.setPadding(0, 0, 0, factor);
        InfoWindow mInfoWindow = new InfoWindow(infoWindowView, getTargetLatLng(), 0);
        baiduMap.showInfoWindow(mInfoWindow);
    }

    /**
     * mapLocation wins; otherwise the message and its map info supply the point.
     */
    private LatLng getTargetLatLng() {
        if (mapLocation != null) return new LatLng(mapLocation.getBaiduLat(), mapLocation.getBaiduLng());
        else return mapMessage.getMapInfo().baiduLatLng;
    }

    /**
     * Builds the label: "Cafe(Main St 5)" when a name exists, the address alone when there is no
     * name, and the city when that comes out null or empty.
     */
    private String getTargetAddressText() {
        if (mapLocation == null) return mapMessage.getMapInfo().getDisplayAddress();

        String address = null;
        if (mapLocation.getName() != null) address = mapLocation.getName() + "(" + mapLocation.getAddress() + ")";
        else address = mapLocation.getAddress();
        if (address == null || address.length() == 0) return mapLocation.getCity();

        return address;
    }

    /**
     * Looks up the address and nearby places of the map center through ApiHelper.geocode and fills
     * the list; it works only in pick mode once the adapter exists.
     */
    private void reverseGeocodeCenter() {
        if (!pickMode || poiAdapter == null) return;
        // A tapped list entry moved the map. The flag is consumed and no lookup is made, so the
        // entry's selection is kept.
        if (pendingTarget != null) {
            pendingTarget = null;
            return;
        }
        // targetScreen is the screen point of the map center, which the projection converts to
        // coordinates.
        final int x = baiduMap.getMapStatus().targetScreen.x;
        final int y = baiduMap.getMapStatus().targetScreen.y;
        Point p = new Point(x, y);

        final LatLng ll = baiduMap.getProjection().fromScreenLocation(p);
        // Same point as the last request, by exact double equality: nothing to do.
        if (mapCenter != null && mapCenter.latitude == ll.latitude && mapCenter.longitude == ll.longitude) {
            return;
        }
        mapCenter = ll;
        // Send stays off while the lookup runs.
        sendButton.setEnabled(false);
        addressText.setText(getString(R.string.map_address_finding));
        getApplication();
        // Request key such as "39.9,116.4"; the reply is matched against it.
        final String location = ll.latitude + "," + ll.longitude;
        IMClientApplication.getLoginInformation();
        ApiHelper.geocode(location, new ResultCallback() {
            @Override
            public boolean onResult(boolean success, int statusCode, com.alibaba.fastjson.JSONObject r) {
                // mapView is null once releaseMap has run, so replies after destroy are ignored.
                if (mapView == null) return true;
                String cl = mapCenter.latitude + "," + mapCenter.longitude;
                // A newer center was requested meanwhile, so this reply is stale. Example: request
                // "39.9,116.4" while mapCenter is now 39.91,116.4.
                if (!cl.equals(location)) {
                    return true;
                }

                ArrayList<MapAddress> addresses = new ArrayList<>();
                boolean found = false;
                if (success && r != null) try {

                    // Only status 0 with a result counts as success; anything else takes the
                    // failure path below.
                    if (r.getIntValue("status") == 0 && r.containsKey("result")) {
                        r = r.getJSONObject("result");
                        com.alibaba.fastjson.JSONObject c = r.getJSONObject("addressComponent");
                        sendButton.setEnabled(true);
                        centerAddress = new MapAddress();
                        centerAddress.location = mapCenter;
                        centerAddress.name = "";
                        centerAddress.province = c.containsKey("province") ? c.getString("province") : "";
                        centerAddress.city = c.containsKey("city") ? c.getString("city") : "";
                        // city joins city and district with no separator, e.g. "Beijing" and
                        // "Haidian" give "BeijingHaidian".
                        centerAddress.city = centerAddress.city + (c.containsKey("district") ? c.getString("district") : "");
                        // Street plus number when a street exists, the formatted address
                        // otherwise; address copies it.
                        centerAddress.street = c.containsKey("street") ? c.getString("street") + (c.containsKey("street_number") ? c.getString("street_number") : "") : r.getString("formatted_address");
                        centerAddress.address = centerAddress.street;
                        addresses.add(centerAddress);

                        // The center entry is selected by default.
                        selectedAddress = centerAddress;
                        com.alibaba.fastjson.JSONArray pos = r.getJSONArray("pois");
                        for (int i = 0; i < pos.size(); ++i) {
                            com.alibaba.fastjson.JSONObject po = pos.getJSONObject(i);
                            MapAddress address = new MapAddress();
                            // Each place's point stores longitude as x and latitude as y.
                            address.location = new LatLng(po.getJSONObject("point").getDouble("y"), po.getJSONObject("point").getDouble("x"));
                            address.name = po.getString("name");
                            address.street = address.name;
                            address.address = po.getString("addr");
                            address.city = centerAddress.city;
                            address.province = centerAddress.province;
                            addresses.add(address);
                            // A place at exactly the center replaces the selection only while a
                            // list pick is pending.
                            if (pendingTarget != null && address.location.latitude == centerAddress.location.latitude && address.location.longitude == centerAddress.location.longitude) {
                                selectedAddress = address;
                            }
                            address.toString();
                            DebugLog.d();
                        }
                        // setItems also rewrites the header from selectedAddress through
                        // notifyDataSetChanged; selection 0 scrolls back to the center entry.
                        pendingTarget = null;
                        poiAdapter.setItems(addresses);
                        poiList.setSelection(0);
                        found = true;
                    }
                } catch (com.alibaba.fastjson.JSONException e) {
                    e.printStackTrace();
                }
                // On a non-zero status, a missing result or a JSON error: clear the pending pick,
                // show the error dialog and list whatever entries were built, possibly none.
                if (found == false) {
                    pendingTarget = null;
                    addressText.setText(getString(R.string.text_map_find_address_fail));
                    showAddressError();
                    poiAdapter.setItems(addresses);
                }
                return true;
            }
        });

    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    /**
     * Same handling as the geocode callback, but for the Baidu SDK's reverse geocoder result; a
     * null result or any error code goes to the failure path.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        ArrayList<MapAddress> addresses = new ArrayList<>();
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            pendingTarget = null;
            addressText.setText(getString(R.string.text_map_find_address_fail));
            showAddressError();
            poiAdapter.setItems(addresses);
            return;
        }
        sendButton.setEnabled(true);
        centerAddress = new MapAddress();
        centerAddress.location = result.getLocation();
        centerAddress.name = "";
        // province stays null when the detail block is missing; city and district are concatenated
        // as in reverseGeocodeCenter.
        if (result.getAddressDetail() != null) centerAddress.province = result.getAddressDetail().province;
        centerAddress.city = "";
        if (result.getAddressDetail() != null && result.getAddressDetail().city != null) centerAddress.city = centerAddress.city + result.getAddressDetail().city;
        if (result.getAddressDetail() != null && result.getAddressDetail().district != null) centerAddress.city = centerAddress.city + result.getAddressDetail().district;

        if (result.getAddressDetail() != null && result.getAddressDetail().street != null) {
            centerAddress.street = result.getAddressDetail().street;
            if (result.getAddressDetail() != null && result.getAddressDetail().streetNumber != null) centerAddress.street = centerAddress.street + result.getAddressDetail().streetNumber;
        } else centerAddress.street = result.getAddress();
        centerAddress.address = centerAddress.street;
        addresses.add(centerAddress);

        selectedAddress = centerAddress;

        // Without both a city and a street, the center entry is listed but the lookup is reported
        // as failed and Send is disabled again.
        if (centerAddress.city == null || centerAddress.city.equals("") || centerAddress.street == null || centerAddress.street.equals("")) {
            pendingTarget = null;
            addressText.setText(getString(R.string.text_map_find_address_fail));
            showAddressError();
            poiAdapter.setItems(addresses);
            return;
        }
        if (centerAddress.city.equals("")) centerAddress.city = getString(R.string.unknown_map_address);
        if (centerAddress.street.equals("")) centerAddress.street = getString(R.string.unknown_map_address);

        centerAddress.toString();
        DebugLog.d();
        // No places nearby: the list holds the center entry alone.
        if (result.getPoiList() == null || result.getPoiList().size() <= 0) {
            pendingTarget = null;
            poiAdapter.setItems(addresses);
            poiList.setSelection(0);
            return;
        }

        for (int i = 0; i < result.getPoiList().size(); ++i) {
            PoiInfo po = result.getPoiList().get(i);
            MapAddress address = new MapAddress();
            address.location = po.location;
            address.name = po.name;
            address.street = address.name;
            address.address = po.address;
            address.city = centerAddress.city;
            address.province = centerAddress.province;
            addresses.add(address);
            // A place at exactly the center becomes the selection only while a list pick is
            // pending, as in reverseGeocodeCenter.
            if (pendingTarget != null && address.location.latitude == centerAddress.location.latitude && address.location.longitude == centerAddress.location.longitude) {
                selectedAddress = address;
            }
            address.toString();
            DebugLog.d();
        }
        pendingTarget = null;
        poiAdapter.setItems(addresses);
        poiList.setSelection(0);
    }

    /**
     * POI search results are only logged.
     */
    @Override
    public void onGetPoiResult(PoiResult poiResult) {
        poiResult.toString();
        DebugLog.d();
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
        poiDetailResult.toString();
        DebugLog.d();
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {

    }

    /**
     * Every finished pan, zoom or animation starts a center lookup; reverseGeocodeCenter filters
     * out repeats and list-driven moves. The first call also clears firstStatusChange.
     */
    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        if (firstStatusChange) {
            firstStatusChange = false;
            reverseGeocodeCenter();
            return;
        }
        reverseGeocodeCenter();
    }

    /**
     * Opens route guidance from the current fix to the target in the Baidu Map app, and falls back
     * to web navigation when the app cannot navigate; currentLocation must be set.
     */
    private void navigateToTarget() {
        LatLng startPoint = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        LatLng endPoint = getTargetLatLng();
        NaviParaOption para = new NaviParaOption().startPoint(startPoint).endPoint(endPoint).startName("").endName(getTargetAddressText());
        try {
            BaiduMapNavigation.openBaiduMapNavi(para, BaiduMapActivity.this);
        } catch (BaiduMapAppNotSupportNaviException e) {
            e.printStackTrace();
            BaiduMapNavigation.openWebBaiduMapNavi(para, BaiduMapActivity.this);
        }
    }

    @Override
    public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

    }

    /**
     * Dispatches on the identity of the clicked view; the checks are separate ifs.
     */
    @Override
    public void onClick(View v) {
        if (v == gpsButton) {
            moveToMyLocation();
        }
        if (v == backButton || v == chatBackButton) {
            exit();
        }
        if (v == sendButton) {
            // In pick mode Send is enabled only after a lookup has set selectedAddress, so it is
            // non-null here.
            if (pickMode) {
                // Google coordinates are filled before toString, so the JSON extra carries both
                // coordinate pairs.
                selectedAddress.googleLocation = CoordinateUtils.baiduToGoogle(selectedAddress.location.latitude, selectedAddress.location.longitude);
                // The result is written into the launching intent and handed back with RESULT_OK.
                Intent intent = getIntent();
                intent.putExtra(EXTRA_ADDRESS, selectedAddress.toString());
                PoiLocation location = new PoiLocation();
                location.setBaiduLat(selectedAddress.location.latitude);
                location.setBaiduLng(selectedAddress.location.longitude);
                location.setCity(selectedAddress.city);
                location.setAddress(selectedAddress.address);
                location.setName(selectedAddress.name);
                intent.putExtra(EXTRA_LOCATION, location);
                setResult(Activity.RESULT_OK, intent);

                // The same PoiLocation is also broadcast, so a caller started without a request
                // code gets the place too.
                Intent result = new Intent(BROADCAST_ACTION);
                result.putExtra(EXTRA_LOCATION, location);
                sendBroadcast(result);

                finish();
            } else {
                // View mode runs the same navigation as navigateToTarget; Send is enabled here
                // only after a fix has arrived, so currentLocation is set.
                LatLng startPoint = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                LatLng endPoint = getTargetLatLng();
                NaviParaOption para = new NaviParaOption().startPoint(startPoint).endPoint(endPoint).startName("").endName(getTargetAddressText());
                try {
                    BaiduMapNavigation.openBaiduMapNavi(para, BaiduMapActivity.this);
                } catch (BaiduMapAppNotSupportNaviException e) {
                    e.printStackTrace();
                    BaiduMapNavigation.openWebBaiduMapNavi(para, BaiduMapActivity.this);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant result to LocationPermissionHelper after the platform handling.
        LocationPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied(value = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION })
    void onPermissionDenied() {
        // Location denied this time: only a toast is shown and the map stays open.
        Toast.makeText(getBaseContext(), R.string.string_has_no_map_location_permission, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain(value = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION })
    void showPermissionSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("定位（位置信息）权限被禁止,请前往设置界面打开定位（位置信息）权限");
        builder.setNegativeButton("取消", (DialogInterface dialog, int which) -> finish());
        builder.setPositiveButton("去设置", (DialogInterface dialog, int which) -> LocationPermissionHelper.openSettingsActivity(BaiduMapActivity.this));
        builder.create().show();
    }

    /**
     * Non-cancelable dialog shown after a failed lookup or a null fix; it disables Send first.
     */
    private void showAddressError() {
        sendButton.setEnabled(false);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getResources().getString(R.string.map_location_fail));
        dialog.setMessage(getResources().getString(R.string.map_location_fail_tag));
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.button_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry: clearing autoCenter stops the ready pass from re-centering. With no fix
                // yet the location client is restarted; otherwise reverseGeocodeCenter is called.
                autoCenter = false;
                if (currentLocation == null) locationClient.start();
                else reverseGeocodeCenter();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel leaves the map.
                finish();
            }
        });

        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.show();
    }

    /**
     * Centers on the last fix at zoom 17: an instant jump for the first automatic centering in
     * pick mode, and an animation otherwise, as for the GPS button. Without a fix nothing happens.
     */
    private void moveToMyLocation() {
        if (currentLocation != null) {
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 17);
            if (autoCenter && pickMode) baiduMap.setMapStatus(u);
            else baiduMap.animateMapStatus(u);
            // In view mode this redraws the target marker; in pick mode showTarget returns at
            // once.
            showTarget();
        }
    }

    @Override
    protected void onPause() {
        // Both exist only after location setup has run, and mapView is null after releaseMap.
        if (mapView != null && locationClient != null) {
            mapView.onPause();
            locationClient.stop();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mapView != null && locationClient != null) {
            mapView.onResume();
            locationClient.start();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {

        // The map is released first, then the last fix is saved for the next session's opening
        // center.
        releaseMap();
        save(PreferenceManager.getDefaultSharedPreferences(this), this);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 监控/拦截/屏蔽返回键
            // Back goes through exit, so the slide-out animation plays; returning true consumes
            // the key.
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected final void onDelayedTask() {
    }

    private void exit() {
        finish();
        // Setting the transition right after finish picks the closing animation; pushing comes
        // from the intent, and launch always sets it.
        if (pushing) overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected final void handleBroadcast(Intent intent) {

    }

    @Override
    protected final void configureIntentFilter(IntentFilter intentFilter) {

    }

    /**
     * Stops location updates, turns off the my-location layer and destroys the map. Setting
     * mapView to null marks the activity as released for the callbacks that check it. An exception
     * from onDestroy is swallowed.
     */
    private void releaseMap() {
        if (mapView != null) {
            if (locationClient != null) {
                locationClient.stop();
            }
            if (baiduMap != null) {
                baiduMap.setMyLocationEnabled(false);
            }
            try {
                mapView.onDestroy();
                mapView = null;
            } catch (Exception e) {

            }
        }
    }

    /**
     * Same setup as setUpLocation, annotated as needing fine and coarse location permission.
     */
    @NeedsPermission(value = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION })
    final void initLocation() {
        baiduMap.setMyLocationEnabled(true);

        if (pickMode) {
            sendButton.setText(getString(R.string.use_map_location));
            poiAdapter = new PoiAdapter(this);
            poiList.setAdapter(poiAdapter);
            poiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedAddress = (MapAddress) poiAdapter.getItem(i);
                    poiAdapter.notifyDataSetChanged();
                    // the move to the picked place looks up no address, so the pick stays selected
                    pendingTarget = selectedAddress.location;
                    baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(selectedAddress.location.latitude, selectedAddress.location.longitude)));
                }
            });
            load(PreferenceManager.getDefaultSharedPreferences(this), this);
            if (savedLocation != null) {
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(savedLocation, 17);
                baiduMap.setMapStatus(u);
            }
        } else {
            sendButton.setText(getString(R.string.navigate_to_location));
            showTarget();
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(getTargetLatLng(), 17);
            baiduMap.setMapStatus(u);
        }

        locationClient = new LocationClient(getApplicationContext());
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setNeedDeviceDirect(true);
        option.setIsNeedAddress(true);
        option.setProdName("banbi");
        option.setCoorType("bd09ll");
        option.setScanSpan(8 * 1000);
        option.setTimeOut(15 * 1000);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        locationClient.setLocOption(option);
        locationClient.start();

        locationClient.getVersion();
        DebugLog.d();
    }

    @Override
    public final boolean isReady(SharedPreferences preferences, Context context) {
        // Always reports ready.
        return true;
    }

    @Override
    public final boolean save(SharedPreferences preferences, Context context) {
        // Writes the last fix as two strings, committed synchronously; without a fix the stored
        // values stay as they were. Always returns true.
        SharedPreferences.Editor editor = preferences.edit();

        if (currentLocation != null) {
            editor.putString(STATE_MAP_LOCATION_LAT, String.valueOf(currentLocation.getLatitude()));
            editor.putString(STATE_MAP_LOCATION_LNG, String.valueOf(currentLocation.getLongitude()));
            editor.commit();
        }

        return true;
    }

    @Override
    public final boolean load(SharedPreferences preferences, Context context) {
        try {
            // Restores savedLocation only when both keys exist; a value that fails to parse is
            // swallowed and leaves savedLocation unchanged. Always returns true.
            if (preferences.contains(STATE_MAP_LOCATION_LAT) && preferences.contains(STATE_MAP_LOCATION_LNG)) savedLocation = new LatLng(new Double(preferences.getString(STATE_MAP_LOCATION_LAT, "0")), new Double(preferences.getString(STATE_MAP_LOCATION_LNG, "0")));
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * List adapter over MapAddress entries; its notifyDataSetChanged also writes the selected
     * place into the header text.
     */
    public final class PoiAdapter extends BaseAdapter {
        LayoutInflater inflater;
        private Context context;

        List<MapAddress> items = new ArrayList<>();

        public PoiAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        private List<MapAddress> getItems() {
            return items;
        }

        public void setItems(List<MapAddress> items) {
            // The given list is kept, not copied; each caller passes a freshly built one.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            if (selectedAddress != null) {
                // The header shows the street, or the city when the street is null or empty.
                if (selectedAddress.street != null && selectedAddress.street.length() > 0) {
                    addressText.setText(selectedAddress.street);
                } else addressText.setText(selectedAddress.city);
            }
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates a row and caches its views only when no recycled view is given.
            if (view == null) {
                ViewHolder holder = null;
                view = inflater.inflate(R.layout.list_item_map_address, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.text_title);
                holder.subtitleView = (TextView) view.findViewById(R.id.text_sub_title);
                holder.selectedIcon = (ImageView) view.findViewById(R.id.image_selected);
                view.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            // The center entry has an empty name, so its display name is the city; an empty
            // display name falls back to the generic map-location label.
            holder.titleView.setText("".equals(items.get(position).getDisplayName()) ? getString(R.string.map_location) : items.get(position).getDisplayName());
            holder.subtitleView.setText(items.get(position).address);
            // The check mark follows selectedAddress by reference, not by equal content.
            holder.selectedIcon.setVisibility(items.get(position) == selectedAddress ? View.VISIBLE : View.INVISIBLE);

            return view;
        }

    }

    /**
     * Receives fixes from the LocationClient started during location setup.
     */
    public final class LocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix opens the error dialog.
            if (location == null) {
                showAddressError();
                return;
            }
            location.toString();
            DebugLog.d();
            if (mapView == null) return;
            int locType = location.getLocType();
            // Only GPS, network, offline and cache fixes are accepted; any other type leaves
            // currentLocation unchanged.
            if (locType != BDLocation.TypeGpsLocation && locType != BDLocation.TypeNetWorkLocation && locType != BDLocation.TypeOffLineLocation && locType != BDLocation.TypeCacheLocation) return;

            currentLocation = location;
            // The my-location marker gets fixed accuracy and direction values, not those of the
            // fix.
            MyLocationData locData = new MyLocationData.Builder().accuracy(200).direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();

            baiduMap.setMyLocationData(locData);
            // Each fix restarts the ready task, so a burst of fixes leads to a single pass.
            mapReadyTask.cancel();
            mapReadyTask.schedule(100);
        }
    }

    /**
     * One list entry, either the center or a nearby place, in Baidu coordinates.
     */
    public final class MapAddress {
        LatLng location;
        /**
         * Filled only just before the place is sent.
         */
        LatLng googleLocation;
        String name;
        String province;
        String city;
        String street;
        String address;

        /**
         * name when non-empty, else city.
         */
        public String getDisplayName() {
            return name == null || name.length() == 0 ? city : name;
        }

        @Override
        public String toString() {
            // JSON form used for EXTRA_ADDRESS: street goes under "address", address under "road"
            // and city under "region"; the Google coordinates appear only when googleLocation is
            // set.
            JSONObject object = new JSONObject();
            try {
                object.put("address", street);
                object.put("province", province);
                object.put("road", address);
                object.put("region", city);
                object.put("baidu_lat", location.latitude);
                object.put("baidu_lng", location.longitude);
                if (googleLocation != null) {
                    object.put("google_lat", googleLocation.latitude);
                    object.put("google_lng", googleLocation.longitude);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object.toString();
        }
    }


    /**
     * "Cancel" of the dialog shown when location is denied for good: the map closes.
     */
    static final class LocationCancelListener implements DialogInterface.OnClickListener {
        /**
         * Activity finished when Cancel is clicked.
         */
        private final BaiduMapActivity activity;

        LocationCancelListener(BaiduMapActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }

    /**
     * "Settings" of that dialog: opens the app's system settings page.
     */
    static final class LocationSettingsListener implements DialogInterface.OnClickListener {
        /**
         * Activity whose settings page is opened on click.
         */
        private final BaiduMapActivity activity;

        LocationSettingsListener(BaiduMapActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            LocationPermissionHelper.openSettingsActivity(activity);
        }
    }
}
