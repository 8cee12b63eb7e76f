package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.box.satrizon.netservice.NetMessage;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import app.device.DeviceRecord;

/** The map screen opens on the place a door reports, as the door's setting screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class GoogleMapPlaceTest {

    @Test
    public void mapOpensOnTheDoorsPlaceAndReturnsIt() {
        // The door's place as its key block carries it: longitude in keyA, latitude in keyB.
        NetMessage.KeyBlock block = new NetMessage.KeyBlock();
        System.arraycopy("120.6736".getBytes(), 0, block.keyA, 0, 8);
        System.arraycopy("24.1477".getBytes(), 0, block.keyB, 0, 7);
        DeviceRecord door = new DeviceRecord((short) 302);
        door.loadFromKeyBlock(block);

        // As ActivityUserOverheaddoor2Setting starts it (btnNear2).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityUserGoogleMap.class)
                .putExtra("Latitude", door.placeLatitude).putExtra("Longitude", door.placeLongitude);
        ActivityUserGoogleMap activity = Robolectric.buildActivity(ActivityUserGoogleMap.class, intent).setup().get();

        // Google Play services' map renderer is not on this machine: the map the screen is handed
        // records the calls it gets (a camera update is the position it moves to).
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ICameraUpdateFactoryDelegate.class}, (p, m, a) -> m.getName().equals("newLatLngZoom")
                        ? ObjectWrapper.wrap(new CameraPosition((LatLng) a[0], (Float) a[1], 0, 0)) : null));
        Map<String, Object> calls = new HashMap<>();
        IGoogleMapDelegate map = (IGoogleMapDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IGoogleMapDelegate.class}, (p, m, a) -> {
                    if (a != null && a.length == 1) calls.put(m.getName(), a[0]);
                    return null;
                });
        activity.mapReadyCallback.onMapReady(new GoogleMap(map));

        LatLng place = new LatLng(24.1477, 120.6736);
        CameraPosition camera = ObjectWrapper.unwrap((com.google.android.gms.dynamic.IObjectWrapper) calls.get("moveCamera"));
        assertEquals(place, camera.target);
        assertEquals(18f, camera.zoom, 0f);
        MarkerOptions marker = (MarkerOptions) calls.get("addMarker");
        assertEquals(place, marker.getPosition());
        assertTrue(marker.isDraggable());

        // OK hands the place back to the door's screen.
        activity.findViewById(R.id.btnOK_googlemap).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(24.1477, shadowOf(activity).getResultIntent().getDoubleExtra("Latitude", 0), 0);
        assertEquals(120.6736, shadowOf(activity).getResultIntent().getDoubleExtra("Longitude", 0), 0);
    }

    @Test
    public void closingTheMapStopsItsLocationUpdates() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ActivityController<ActivityUserGoogleMap> map =
                Robolectric.buildActivity(ActivityUserGoogleMap.class).setup();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        map.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }
}
