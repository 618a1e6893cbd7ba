/*
 * Obtains a single location fix and delivers it through a callback interface. fetchLocation stores
 * the system LocationManager, checks fine-location permission, asks for the best enabled
 * fine-accuracy provider and registers a platform listener. Each problem along the way is reported
 * to onLocationFetchFailed as a Portuguese message. The platform listener unregisters itself after
 * the first fix or when the provider is disabled, so the request is one-shot.
 */
package br.com.callanix.cesanpay.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import androidx.core.app.ActivityCompat

class LocationHelper(private val context: Context) {

    private val TAG = "LocationHelper"

    /**
     * This is set on each fetchLocation call. getBestProvider and the platform callbacks
     * dereference it with !!, so it must be assigned before they run.
     */
    internal var locationManager: LocationManager? = null

    interface LocationListener {
        fun onLocationFetched(location: Location)
        fun onLocationFetchFailed(error: String)
    }

    fun fetchLocation(listener: LocationListener) {
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

        if (locationManager == null) {
            listener.onLocationFetchFailed("Erro ao obter LocationManager")
            return
        }

        // Verifica se a permissão de localização foi concedida
        if (!checkLocationPermission()) {
            listener.onLocationFetchFailed("Permissão de localização não concedida")
            return
        }

        val locationProvider = getBestProvider()

        if (locationProvider == null) {
            listener.onLocationFetchFailed("Provedor de localização não disponível")
            return
        }

        try {
            // Zero interval and zero distance ask for a fix as soon as the provider has one.
            // Without a Looper argument, the callbacks arrive on the calling thread's Looper.
            locationManager!!.requestLocationUpdates(locationProvider, 0, 0f, object : android.location.LocationListener {
                override fun onLocationChanged(location: Location) {
                    // Localização obtida, repassa ao listener
                    listener.onLocationFetched(location)

                    // Remove as atualizações após obter a localização
                    locationManager!!.removeUpdates(this)
                }

                override fun onProviderEnabled(provider: String) {}

                // Updates are removed after this failure too, so the listener does not stay
                // registered.
                override fun onProviderDisabled(provider: String) {
                    // Provedor de localização desativado
                    listener.onLocationFetchFailed("Provedor de localização desativado")
                    locationManager!!.removeUpdates(this)
                }

                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            })
        } catch (e: SecurityException) {
            listener.onLocationFetchFailed("Permissão de localização não concedida")
        }
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked, so coarse permission alone fails the check.
     */
    private fun checkLocationPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun getBestProvider(): String? {
        val criteria = Criteria()
        criteria.accuracy = Criteria.ACCURACY_FINE
        // With enabledOnly true, disabled providers are skipped, and null comes back when none is
        // enabled.
        return locationManager!!.getBestProvider(criteria, true)
    }
}
