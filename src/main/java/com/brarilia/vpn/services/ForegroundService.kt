/*
 * Runs as a foreground service that watches Wi-Fi networks and starts a VPN on any Wi-Fi network
 * that is not whitelisted. The Wi-Fi callback is registered in onCreate, and onStartCommand
 * supplies the server details and the notification. Each time a Wi-Fi network becomes available,
 * the service sends a local broadcast, checks the BSSID against a whitelist kept as JSON in shared
 * preferences, and then starts OpenVPN or WireGuard according to the stored protocol. onAvailable
 * and onLost share the autoConnectEnabledVpn flag, so a lost network only tears down a connection
 * this service started.
 */
package com.brarilia.vpn.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brarilia.vpn.Application
import com.brarilia.vpn.MainActivity
import com.brarilia.vpn.R
import com.brarilia.vpn.openvpn.OpenVpnController
import com.brarilia.wglib.WireguardUtil
import com.google.gson.Gson

class ForegroundService : Service() {
    private var TAG = "ForegroundService"
    /**
     * Set in onAvailable when an auto-connect begins, then checked and cleared in onLost.
     */
    private var autoConnectEnabledVpn = false
    private var vpnController: OpenVpnController? = null
    /**
     * These three are overwritten by every onStartCommand and become null when the matching extra
     * is absent.
     */
    var serverName: String? = ""
    var deviceId: String? = ""
    var authorization: String? = ""
    var appInstance = Application.instance
    /**
     * Built when the service object is constructed, so Application.instance must already be set at
     * that point.
     */
    var wgUtils = WireguardUtil(appInstance)


    /**
     * Stays null until onCreate, so reads made through ?. before then give null.
     */
    private var sharedPreferences: SharedPreferences? = null


    private fun getWifiInfo(): WifiInfo {
        val wifiManager = applicationContext.getSystemService(
            Context.WIFI_SERVICE
        ) as WifiManager
        return wifiManager.connectionInfo
    }

    private fun getPersistentData() : WifiManagerPersistentData? {

        // A missing key gives the "" default and returns null. If the preferences are null,
        // persistentData is null, and Gson returns null for a null string.
        val persistentData = sharedPreferences?.getString("flutter.wifiPersistentData", "")

        if(persistentData != "") {
            // Example: {"detectionEnabled":true,"wifiList":[{"ssid":"Home","bSsid":"aa:bb"}]}
            // becomes one WifiData whose bssid is "aa:bb".
            return Gson().fromJson(persistentData, WifiManagerPersistentData::class.java)
        }
        return null
    }

    private fun notifyWifiConnected(wifiInfo: WifiInfo) {
        // LocalBroadcastManager delivers this only to receivers in the same process that are
        // registered for "wifiConnected".
        val intent = Intent("wifiConnected")
        intent.putExtra("ssid", wifiInfo.ssid)
        intent.putExtra("bssid", wifiInfo.bssid)
        LocalBroadcastManager.getInstance(Application.instance).sendBroadcast(intent)
    }

    private fun notifyWifiDisconnected() {
        val intent = Intent("wifiDisconnected")
        LocalBroadcastManager.getInstance(Application.instance).sendBroadcast(intent)
    }

    override fun onCreate() {
        super.onCreate()
        // Keys in this file carry the "flutter." prefix, as the reads below show.
        sharedPreferences = applicationContext.getSharedPreferences("FlutterSharedPreferences",
            MODE_PRIVATE)
        vpnController = OpenVpnController.getInstance(null,null)
        vpnController?.onStart(null)




        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only Wi-Fi transport is requested, so the callbacks fire for Wi-Fi networks and not for
        // mobile data.
        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }


    /**
     * Kotlin initializes properties in declaration order when the object is constructed, so this
     * is already set when onCreate registers it.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            try {
                val wifiInfo = getWifiInfo()
                // A missing value defaults to "OpenVPN". Any other value takes the WireGuard
                // branch.
                val vpnProtocol = sharedPreferences?.getString("flutter.current_vpn_protocol", "OpenVPN")
                Log.d("vpn protocol", "vpnprotocol "+vpnProtocol)
                // The broadcast goes out for every Wi-Fi network, before the whitelist check.
                notifyWifiConnected(wifiInfo)


                if(!isWifiWhitelisted(wifiInfo.bssid)) {
                    autoConnectEnabledVpn = true
                    val protoType = sharedPreferences?.getString("flutter.current_vpn_protocol", "OpenVPN")

                    Log.d("Protocol Type","Protocol Type "+protoType)
                    if(vpnProtocol == "OpenVPN") {
                        vpnController?.startProfile()
                    } else {
                        Log.d("foreground service",serverName+" "+deviceId+" "+authorization)
                  // serverName and deviceId come from the last start intent; without them nothing is
                  // connected, so onLost has nothing to tear down.
                  if(serverName.isNullOrEmpty() || deviceId.isNullOrEmpty()) { autoConnectEnabledVpn = false; return }
                         wgUtils.wireguardAutoConnect("https://$serverName:8443/v1/wg/auth",deviceId!!,authorization,appInstance)
                    }
                }

            } catch (e: Exception) {
                // Errors are logged and not rethrown, so one failure does not stop later
                // callbacks.
                Log.e(TAG, "onAvailable - $e")
            }
        }

        override fun onLost(network: Network) {
            // The protocol is read again when the network is lost, and this value picks the
            // teardown path.
            val vpnProtocol = sharedPreferences?.getString("flutter.current_vpn_protocol", "OpenVPN")
            try {
                notifyWifiDisconnected()
                if (autoConnectEnabledVpn) {
                    autoConnectEnabledVpn = false
                    if(vpnProtocol == "OpenVPN") {
                        vpnController?.disconnect()
                    }else {
                        wgUtils.wireguardDisconnect()
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "onLost - $e")
            }
        }
    }

    // Without stored data every network counts as whitelisted, so no auto-connect happens.
    private fun isWifiWhitelisted(bssid: String): Boolean {
        val persistentData = getPersistentData()

       if(persistentData != null) {

           // The match is on exact BSSID string equality, so "AA:BB" does not match "aa:bb".
           val whitelistedWifi = persistentData.whitelistedWifiList.find {
               it.bssid == bssid
           }

           return whitelistedWifi != null;
       }

        return true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val title = intent?.getStringExtra("title")
        val content = intent?.getStringExtra("description")
        // A restart under START_STICKY passes a null intent, which makes all of these null. The
        // WireGuard path then returns early.
        serverName = intent?.getStringExtra("server")
        deviceId = intent?.getStringExtra("deviceid")
        authorization = intent?.getStringExtra("authorization")

        createNotificationChannel()
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
        )

        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentIntent(pendingIntent)
            .build()

        // This promotes the service to the foreground under notification id 1, using the channel
        // created above.
        startForeground(1, notification)

        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY
    }

    override fun onDestroy() {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // This pairs with the registration in onCreate, so no callback outlives the service.
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    override fun onBind(intent: Intent): IBinder? {
        // The service does not support binding.
        return null
    }

    private fun createNotificationChannel() {
        // This runs on every start. Creating a channel whose id already exists does not create a
        // second channel.
        val serviceChannel = NotificationChannel(
            CHANNEL_ID,
            "Foreground Service Channel",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(serviceChannel)
    }

    companion object {
        /**
         * The channel creation and the notification builder both use this id, and they must match.
         */
        const val CHANNEL_ID = "ForegroundServiceChannel"
    }
}
