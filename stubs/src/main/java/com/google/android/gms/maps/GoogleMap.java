// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps Android API, 2015 version with
// getMap() and OnMyLocationChangeListener; not served by any registry). A plain map renderer:
// a flat tile-less view centred on the camera target with the markers, the my-location dot and,
// when enabled, zoom buttons. With my-location enabled it takes the device's fixes from
// android.location.LocationManager (GPS and network providers; the newest last known fix first)
// and passes each one to the OnMyLocationChangeListener on the main Looper.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final long FIX_INTERVAL_MS = 1000;
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings(this);
    private final List<MarkerOptions> markers = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = MIN_ZOOM;
    private boolean myLocationEnabled = false;
    private boolean paused = false;
    private boolean receivingFixes = false;
    private Location myLocation;
    private OnMyLocationChangeListener myLocationChangeListener;
    private MapView view;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }
    };

    GoogleMap(Context context) {
        this.context = context;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /** Shows the my-location dot and starts (or stops) taking the device's location fixes. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (enabled) {
            startFixes();
        } else {
            stopFixes();
            myLocation = null;
            redraw();
        }
    }

    public void addMarker(MarkerOptions options) {
        if (options.getPosition() != null) {
            markers.add(options);
            redraw();
        }
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
        redraw();
    }

    /** Moves the camera (the stand-in renderer jumps there at once). */
    public void animateCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        cameraZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        redraw();
    }

    // ---- driven by SupportMapFragment ----

    View createView(Context viewContext) {
        view = new MapView(viewContext, this);
        return view;
    }

    void destroyView() {
        view = null;
    }

    void onResume() {
        paused = false;
        if (myLocationEnabled) {
            startFixes();
        }
    }

    void onPause() {
        paused = true;
        stopFixes();
    }

    void onDestroy() {
        stopFixes();
        myLocationChangeListener = null;
    }

    void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }

    // ---- location fixes ----

    private void startFixes() {
        if (paused || receivingFixes) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        receivingFixes = true;
        Location newest = null;
        for (String provider : PROVIDERS) {
            try {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
                locationManager.requestLocationUpdates(provider, FIX_INTERVAL_MS, 0f, fixListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                // no location permission: the map shows no position
            } catch (IllegalArgumentException e) {
                // the device has no such provider
            }
        }
        if (newest != null && (myLocation == null || newest.getTime() > myLocation.getTime())) {
            final Location fix = newest;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(fix);
                }
            });
        }
    }

    private void stopFixes() {
        if (!receivingFixes) {
            return;
        }
        receivingFixes = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(fixListener);
        }
    }

    private void deliver(Location location) {
        if (!myLocationEnabled || location == null) {
            return;
        }
        myLocation = location;
        redraw();
        OnMyLocationChangeListener listener = myLocationChangeListener;
        if (listener != null) {
            listener.onMyLocationChange(location);
        }
    }

    // ---- renderer ----

    /** Web Mercator pixel position of a point at the given zoom, 256 px tiles scaled by density. */
    private static double[] project(double latitude, double longitude, float zoom, float density) {
        double worldSize = 256.0 * density * Math.pow(2, zoom);
        double x = (longitude + 180.0) / 360.0 * worldSize;
        double sin = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude))));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
        return new double[]{x, y};
    }

    private static final class MapView extends View {

        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;

        MapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            this.density = context.getResources().getDisplayMetrics().density;
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            canvas.drawColor(Color.rgb(233, 229, 220));

            double[] centre = project(map.cameraTarget.latitude, map.cameraTarget.longitude, map.cameraZoom, density);
            // grid that moves with the camera, one line per 64 dp
            float step = 64 * density;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(Color.rgb(210, 205, 195));
            float offsetX = (float) (((w / 2.0 - centre[0]) % step + step) % step);
            float offsetY = (float) (((h / 2.0 - centre[1]) % step + step) % step);
            for (float x = offsetX; x < w; x += step) {
                canvas.drawLine(x, 0, x, h, paint);
            }
            for (float y = offsetY; y < h; y += step) {
                canvas.drawLine(0, y, w, y, paint);
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(12 * density);
            for (MarkerOptions marker : map.markers) {
                double[] p = project(marker.getPosition().latitude, marker.getPosition().longitude, map.cameraZoom, density);
                float x = (float) (w / 2.0 + p[0] - centre[0]);
                float y = (float) (h / 2.0 + p[1] - centre[1]);
                paint.setColor(Color.rgb(219, 68, 55));
                canvas.drawCircle(x, y - 12 * density, 8 * density, paint);
                canvas.drawLine(x, y - 12 * density, x, y, paint);
                if (marker.getTitle() != null) {
                    paint.setColor(Color.BLACK);
                    canvas.drawText(marker.getTitle(), x + 10 * density, y - 8 * density, paint);
                }
            }

            if (map.myLocation != null) {
                double[] p = project(map.myLocation.getLatitude(), map.myLocation.getLongitude(), map.cameraZoom, density);
                float x = (float) (w / 2.0 + p[0] - centre[0]);
                float y = (float) (h / 2.0 + p[1] - centre[1]);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(x, y, 7 * density, paint);
                paint.setColor(Color.rgb(66, 133, 244));
                canvas.drawCircle(x, y, 5 * density, paint);
            }

            if (map.uiSettings.zoomControlsEnabled()) {
                float size = 40 * density;
                float right = w - 8 * density;
                float bottom = h - 8 * density;
                paint.setColor(Color.WHITE);
                canvas.drawRect(right - size, bottom - 2 * size, right, bottom, paint);
                paint.setColor(Color.DKGRAY);
                paint.setTextSize(24 * density);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("+", right - size / 2, bottom - 1.3f * size, paint);
                canvas.drawText("\u2212", right - size / 2, bottom - 0.3f * size, paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
        }

        /** A tap on the zoom buttons zooms in or out by one level. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && map.uiSettings.zoomControlsEnabled()) {
                float size = 40 * density;
                float right = getWidth() - 8 * density;
                float bottom = getHeight() - 8 * density;
                float x = event.getX();
                float y = event.getY();
                if (x >= right - size && x <= right && y >= bottom - 2 * size && y <= bottom) {
                    float zoom = map.cameraZoom + (y < bottom - size ? 1 : -1);
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(map.cameraTarget, zoom));
                    return true;
                }
            }
            return super.onTouchEvent(event);
        }
    }
}
