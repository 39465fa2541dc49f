/*
 * Works out a country code for the device. It uses the SIM card's country ISO code first. When
 * that is missing, it reverse-geocodes the last network-provider location instead. Any Thai
 * spelling of the SIM code collapses to DEFAULT_COUNTRY, and geocoding lookups that fail fall back
 * to it too. The addresses field is shared between reverseGeocode and the inner
 * LocationUpdateListener, so each lookup overwrites what the other last stored.
 */
package melnevex.lib.ookbeeme.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class CountryLocator {
  private static final String DEFAULT_COUNTRY = "th";
  private Context context;
  private List<Address> addresses;

  public CountryLocator(Context context) {
    this.context = context;
  }

  /**
   * When the SIM reports nothing and the network provider is absent, disabled or has no last fix,
   * the SIM value itself (null or empty) is returned, not DEFAULT_COUNTRY.
   */
  public String detectCountry() {
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String countryCode = telephonyManager.getSimCountryIso();
    if (countryCode != null && !countryCode.isEmpty()) {
      String lowerCode = countryCode.toLowerCase();
      // For example a SIM code of "US" becomes "us", while "TH" or "Thailand" becomes
      // DEFAULT_COUNTRY.
      if (!lowerCode.equals("thai") && !lowerCode.equals("th") && !lowerCode.equals("thailand"))
        countryCode = lowerCode;
      else
        countryCode = DEFAULT_COUNTRY;
    } else {
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      // Only a cached fix is read here; no location updates are requested.
      if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
          && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        Location previous = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (previous != null) {
          countryCode = reverseGeocode(previous);
        }
      }
    }
    return countryCode;
  }

  private String reverseGeocode(Location location) {
    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
    try {
      // On IOException, addresses keeps whatever an earlier lookup left there, so the line below
      // may read that earlier result.
      addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      // An empty list makes get(0) throw, which the catch turns into DEFAULT_COUNTRY.
      return addresses != null ? addresses.get(0).getCountryCode() : DEFAULT_COUNTRY;
    } catch (Exception e) {
      return DEFAULT_COUNTRY;
    }
  }

  /**
   * Each update stores a fresh lookup in the shared addresses field and then calls reverseGeocode
   * on the same location; the code that call returns is not kept. The other three callbacks do
   * nothing.
   */
  public class LocationUpdateListener implements LocationListener {
    @Override
    public void onLocationChanged(Location location) {
      double lat = location.getLatitude();
      double lng = location.getLongitude();

      Geocoder gcd = new Geocoder(context, Locale.getDefault());
      try {
        addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
      } catch (IOException e) {
        e.printStackTrace();
      }
      reverseGeocode(location);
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
}
