package com.welvidex.zaro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * Última posición conocida del teléfono. Al crearse pide actualizaciones a los proveedores GPS y
 * de red que estén encendidos, si hay permiso de ubicación; sin permiso, sin proveedor o sin
 * posición todavía, latitud y longitud valen 0.0. Se puede leer desde cualquier hilo.
 */
public class GPSTracker implements LocationListener {

    private static final long MIN_TIEMPO_MS = 60 * 1000;
    private static final float MIN_DISTANCIA_M = 10;

    private volatile Location location;
    private boolean canGetLocation = false;

    public GPSTracker(Context context) {
        boolean fina = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean aproximada = fina || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // La red basta con permiso aproximado; el GPS pide el fino. El GPS va al final para que su
        // última posición quede sobre la de red.
        if (aproximada) {
            escuchar(locationManager, LocationManager.NETWORK_PROVIDER);
        }
        if (fina) {
            escuchar(locationManager, LocationManager.GPS_PROVIDER);
        }
    }

    @SuppressLint("MissingPermission")
    private void escuchar(LocationManager locationManager, String proveedor) {
        if (locationManager.isProviderEnabled(proveedor)) {
            canGetLocation = true;
            locationManager.requestLocationUpdates(proveedor, MIN_TIEMPO_MS, MIN_DISTANCIA_M, this);
            Location ultima = locationManager.getLastKnownLocation(proveedor);
            if (ultima != null) {
                location = ultima;
            }
        }
    }

    /** @return true si hay permiso y algún proveedor de ubicación encendido */
    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        Location l = location;
        return l != null ? l.getLatitude() : 0.0;
    }

    public double getLongitude() {
        Location l = location;
        return l != null ? l.getLongitude() : 0.0;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
