/*
 * Fetches a WireGuard configuration from a server and brings up one tunnel under a fixed name,
 * announcing status through local broadcasts. Both connect methods POST the device id and a
 * freshly generated public key as JSON, then turn the reply into INI text holding the matching
 * private key. wireguardConnect sends the parsed config through the VPN consent check tied to an
 * Activity, while wireguardAutoConnect brings the tunnel up without that check. All tunnel work
 * goes through the shared tunnelManager and backendAsync of WireguardConnectionHandler.
 */
package com.brarilia.wglib

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.android.volley.VolleyLog
import com.google.gson.Gson
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import java.io.BufferedReader
import java.io.StringReader
import java.io.UnsupportedEncodingException
import org.json.JSONException
import org.json.JSONObject

/**
 * An Activity gets this request code back in onActivityResult with the VPN consent answer, which
 * is how it tells that result apart from others.
 */
const val WIREGUARD_PERMISSIONS_REQUEST = 22

/**
 * The constructor context is used only for local broadcasts; the connect methods build their
 * request queues from the context they are passed.
 */
class WireguardUtil(private val context: Context) {
    val TAG = "WireguardUtil"
    /**
     * Sent only inside this app's process, so receivers must register locally for action
     * "updateVpnStatus" and read the "state" extra; a null state is sent as is.
     */
    internal fun notifyStatusChanged(state: String?) {
        val intent = Intent("updateVpnStatus")
        intent.putExtra("state", state)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Wireguard connect to vpn
     */
    @Throws(JSONException::class)
    fun wireguardConnect(
        serverAddress: String,
        deviceId: String,
        auth: String,
        mainActivity: Activity,
        context: Context
    ) {
        // A new queue is made for each call, and both callbacks stop it, so it serves just this
        // one request.
        val queue = Volley.newRequestQueue(context)
        //Requesting the config for the server
        val jsonBody = JSONObject()
        // Only the public half leaves the device; the same keyPair is captured by the response
        // callback, so the private key written into the config matches the key the server saw.
        val keyPair = KeyPair()
        jsonBody.put("device_id", deviceId)
        jsonBody.put("pubkey", keyPair.publicKey.toBase64())
        val requestBody = jsonBody.toString()

        // Request a string response from the provided URL.
        queue.add(
            object : StringRequest(
                Request.Method.POST, serverAddress,
                { response ->
                    queue.stop()
                    Log.d("WireguardUtil", "Response is $response")
                    // A reply that is no usable config connects nothing.
                    try {
                        // The try also covers Config.parse inside proceedWireguardVpnConnection,
                        // so a malformed reply or config ends in DISCONNECTED instead of an
                        // exception in the callback.
                        val wgConfigIni = generateWorkingConfig(response, keyPair)
                        Log.d("WireguardUtil", "Config is $wgConfigIni")
                        proceedWireguardVpnConnection(wgConfigIni, mainActivity)
                    } catch (e: Exception) {
                        Log.e(TAG, "unusable config reply $e")
                        notifyStatusChanged(ConnectionStatus.DISCONNECTED)
                    }
                },
                { error ->
                    queue.stop()
                    Log.d(TAG, "error is $error")
                    // Volley routes network failures, timeouts and non-2xx replies here.
                    notifyStatusChanged(ConnectionStatus.DISCONNECTED)
                }
            ) {
                // Volley sends these bytes as the POST body, for example
                // {"device_id":"abc","pubkey":"<base64 key>"} in UTF-8.
                override fun getBody(): ByteArray? {
                    return try {
                        requestBody.toByteArray(Charsets.UTF_8)
                    } catch (uee: UnsupportedEncodingException) {
                        VolleyLog.wtf(
                            "Unsupported Encoding while trying to get the bytes of %s using %s",
                            requestBody,
                            "utf-8"
                        )
                        null
                    }
                }

                override fun getHeaders(): MutableMap<String, String> {
                    val params: HashMap<String, String> = HashMap()
                    params["Content-Type"] = "application/json"
                    // An empty auth sends no Authorization header; otherwise the value is sent
                    // verbatim, so the caller supplies any scheme prefix.
                    if (auth.isNotEmpty()) {
                        params["Authorization"] = auth
                    }
                    return params
                }
            }
        )
    }

    /**
     * Same request as wireguardConnect, but with no Activity; a usable reply goes to
     * simpleWireguardConnect, which sets the tunnel UP without calling VpnService.prepare.
     */
    @Throws(JSONException::class)
    fun wireguardAutoConnect(
        serverAddress: String,
        deviceId: String,
        auth: String?,
        context: Context
    ) {
        val queue = Volley.newRequestQueue(context)
        //Requesting the config for the server
        val jsonBody = JSONObject()
        val keyPair = KeyPair()
        jsonBody.put("device_id", deviceId)
        jsonBody.put("pubkey", keyPair.publicKey.toBase64())
        val requestBody = jsonBody.toString()
        // Request a string response from the provided URL.
        queue.add(
            object : StringRequest(
                Request.Method.POST,
                serverAddress,
                { response ->
                    queue.stop()
                    Log.d("WireguardUtil", "Response is $response")
                    try {
                        val wgConfigIni = generateWorkingConfig(response, keyPair)
                        Log.d("WireguardUtil", "Config is $wgConfigIni")
                        simpleWireguardConnect(wgConfigIni)
                    } catch (e: Exception) {
                        Log.e(TAG, "unusable config reply $e")
                        notifyStatusChanged(ConnectionStatus.DISCONNECTED)
                    }
                },
                { error ->
                    queue.stop()
                    Log.d("WireguardUtil", "error is $error")
                    notifyStatusChanged(ConnectionStatus.DISCONNECTED)
                }
            ) {
                override fun getBody(): ByteArray? {
                    return try {
                        requestBody.toByteArray(Charsets.UTF_8)
                    } catch (uee: UnsupportedEncodingException) {
                        VolleyLog.wtf(
                            "Unsupported Encoding while trying to get the bytes of %s using %s",
                            requestBody,
                            "utf-8"
                        )
                        null
                    }
                }

                override fun getHeaders(): MutableMap<String, String> {
                    val params: HashMap<String, String> = HashMap()
                    params["Content-Type"] = "application/json"
                    // Both null and empty auth omit the header; the null check lets auth be used
                    // as a non-null String below.
                    if (!auth.isNullOrEmpty()) {
                        params["Authorization"] = auth
                    }
                    return params
                }
            }
        )
    }

    /**
     * Model values are concatenated as given, so ipv4Address A and ipv6Address B give "Address =
     * A/32, B/128", and a null field becomes the literal text "null".
     */
    private fun generateWgConfig(wgConfigModel: WireguardConfigModel, keypair: KeyPair): String {
        // In AllowedIPs, the two /1 ranges together cover all of IPv4, and 2000::/4 plus 3000::/4
        // cover 2000::/3, the global unicast IPv6 range.
        return StringBuffer("[Interface]\n")
            .append(
                "Address = " + wgConfigModel.ipv4Address + "/32" + ", " + wgConfigModel.ipv6Address + "/128" + "\n"
            )
            .append("PrivateKey = " + keypair.privateKey.toBase64() + "\n")
            .append(
                "DNS = " + wgConfigModel.ipv4Dns + ", " + wgConfigModel.ipv6Dns + "\n"
            )
            .append("\n[Peer]\n")
            .append("PublicKey = " + wgConfigModel.pubkey + "\n")
            .append("Endpoint = " + wgConfigModel.endpoint + ":" + wgConfigModel.endpointPort + "\n")
            .append("AllowedIPs = 0.0.0.0/1,128.0.0.0/1,2000::/4,3000::/4\n")
            .append("PersistentKeepalive = " + wgConfigModel.persistentKeepalive + "\n")
            .toString()
    }

    /**
     * If Gson yields null, as it does for an empty reply, the non-null return type makes this
     * throw, and the callers' catch reports DISCONNECTED.
     */
    private fun createConfigDataclassFromJson(json: String): WireguardConfigModel {
        return Gson().fromJson(json, WireguardConfigModel::class.java)
    }

    private fun generateWorkingConfig(
        configjson: String, keypair: KeyPair
    ): BufferedReader {
        // Removing every bracket turns a reply like [{...}] into {...}, so a single-object array
        // parses as one object.
        val configDataClass =
            createConfigDataclassFromJson(configjson.replace("[", "").replace("]", ""))
        val wgConfig = generateWgConfig(configDataClass, keypair)
        // The config holds the private key, so it is not written to the log
        Log.d("VpnUtils", "WgConfig generated")
        // Wrapped in a BufferedReader because that is what Config.parse reads from.
        return BufferedReader(StringReader(wgConfig))
    }

    fun proceedWireguardVpnConnection(
        config: BufferedReader, mainActivity: Activity
    ) {
        // With no tunnelManager nothing is created and no status is broadcast.
        val tunnelManager = WireguardConnectionHandler.tunnelManager
        if (tunnelManager != null) {
            // The name "Brarilia" must match the lookups in wireguardDisconnect and
            // simpleWireguardConnect.
            val createdTunnel = tunnelManager.create("Brarilia", Config.parse(config))
            // The Throwable is ignored, so a failed create arrives as a null tunnel and is only
            // logged, with no broadcast.
            createdTunnel?.whenComplete { tunnel: ObservableTunnel?, _: Throwable? ->
                if (tunnel != null) {
                    Log.i(TAG, "Wireguard - Asking for Permissions")
                    askPermissionsAndConnect(mainActivity, tunnel)
                } else {
                    Log.e(TAG, "Wireguard - Tunnel is null")
                }
            }
        }
    }

    /**
     * Looks the tunnel up by the fixed name in the tunnels map and deletes it; DISCONNECTED is
     * sent whether or not such a tunnel existed, but nothing is sent if tunnelManager is null.
     */
    fun wireguardDisconnect() {
        Log.i("VpnUtils", "Wireguard - Disconnecting")
        val tunnelManager = WireguardConnectionHandler.tunnelManager
        tunnelManager?.tunnels?.thenAccept {
            it["Brarilia"]?.delete()
            notifyStatusChanged(ConnectionStatus.DISCONNECTED)
        }
    }

    internal fun setWireguardTunnelStateWithPermissionsResult(
        tunnel: ObservableTunnel,
        isStateOn: Boolean
    ) {
        // true maps to UP and false to DOWN.
        val state = Tunnel.State.of(isStateOn)
        // The state the backend reached is broadcast; a failure leaves the tunnel down.
        tunnel.setStateAsync(state).whenComplete { newState: Tunnel.State?, _: Throwable? ->
            notifyStatusChanged(if (newState == Tunnel.State.UP) ConnectionStatus.CONNECTED else ConnectionStatus.DISCONNECTED)
        }
    }

    private fun askPermissionsAndConnect(
        mainActivity: Activity,
        tunnel: ObservableTunnel
    ) {
        // Only a GoBackend is handled; any other backend leaves the tunnel as it is and sends no
        // broadcast.
        WireguardConnectionHandler.backendAsync.thenAccept { backend ->
            if (backend is GoBackend) {
                // prepare returns null once the user has consented, letting the tunnel go straight
                // to UP.
                val intent = GoBackend.VpnService.prepare(mainActivity)
                if (intent != null) {
                    // A non-null intent means VPN consent is not yet granted. The "Brarilia" tunnel
                    // is deleted and DISCONNECTED is sent before asking, so a granted result must
                    // build the tunnel again.
                    wireguardDisconnect()
                    Log.i("VpnUtils", "Wireguard - Asking for Permissions")
                    mainActivity.startActivityForResult(intent, WIREGUARD_PERMISSIONS_REQUEST)
                } else {
                    Log.i("VpnUtils", "Wireguard - Connected")
                    setWireguardTunnelStateWithPermissionsResult(tunnel, true)
                }
            }
        }
    }

    /**
     * Unlike proceedWireguardVpnConnection, no consent check runs; if consent is missing, the
     * backend's attempt to go UP is what fails, reported as DISCONNECTED.
     */
    fun simpleWireguardConnect(
        config: BufferedReader
    ) {
        val tunnelManager = WireguardConnectionHandler.tunnelManager
        if (tunnelManager != null) {
            val createdTunnel = tunnelManager.create("Brarilia", Config.parse(config))
            // The Throwable is ignored here too; a failed create only shows up as a null tunnel.
            createdTunnel?.whenComplete { tunnel: ObservableTunnel?, _: Throwable? ->
                if (tunnel != null) {
                    setWireguardTunnelStateWithPermissionsResult(tunnel, true)
                } else {
                    // If create yields no tunnel, any existing "Brarilia" tunnel is removed and the
                    // state is reported as DISCONNECTED.
                    WireguardConnectionHandler.tunnelManager?.tunnels?.thenAccept {
                        it["Brarilia"]?.delete()
                        notifyStatusChanged(ConnectionStatus.DISCONNECTED)
                    }
                }
            }
        }
    }
}
