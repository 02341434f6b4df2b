package com.brarilia.vpn

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.brarilia.common.id.HardwareIdentifiers
import com.brarilia.vpn.captcha.Captcha
import com.brarilia.vpn.cma.CountryCodeChecker
import com.brarilia.vpn.deviceId.DeviceInfo
import com.brarilia.vpn.openvpn.ICSOpenVpnHelper
import com.brarilia.vpn.openvpn.OpenVpnController
import com.brarilia.vpn.services.ForegroundService
import com.brarilia.wglib.ConnectionStatus
import com.brarilia.wglib.WIREGUARD_PERMISSIONS_REQUEST
import com.brarilia.wglib.WireguardConnectionHandler
import com.brarilia.wglib.WireguardUtil
import com.wireguard.android.backend.Tunnel

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import kotlinx.coroutines.launch

import org.json.JSONObject

class MainActivity : FlutterActivity(), VpnStatusListener {
    lateinit var callDart: MethodChannel
    private val TAG = "MainActivity"
    var sharedPreferences: SharedPreferences? = Application.getInstance()
        .getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        )
    private lateinit var vpnController: OpenVpnController
    private lateinit var lastCall: MethodChannel.Result

    private var applicationInstance: Application = Application.getInstance()

    private var wgUtils: WireguardUtil =
        WireguardUtil(this.applicationInstance)

    private val onNotice = object : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent) {
            val result = JSONObject()

            when(intent.action) {
                "wifiConnected" -> {
                    result.put("state", "connected")
                    result.put("ssid", intent.extras?.get("ssid"))
                    result.put("bssid", intent.extras?.get("bssid"))
                }
                "wifiDisconnected" -> {
                    result.put("state", "disconnected")
                }
            }

            onWifiStateChanged(result.toString())
        }
    }

    private var onStateChanged: ((String) -> Unit) = {}

    private var onWifiStateChanged: ((String) -> Unit) = {}

    private val mainThreadHandler = Handler(Looper.getMainLooper())

    private var config: String? = ""
    private var jsonBody: JSONObject? = null

    private val vpnStatusBroadcast = IntentFilter("updateVpnStatus")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vpnController = OpenVpnController.getInstance(this, this)
        ICSOpenVpnHelper().onCreate(applicationContext)
        initFlutter()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        Log.d(TAG, "initflutter")
        callDart = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.brarilia.vpn/wifi")

        readVpnConfig()

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.brarilia.vpn/execute"
        ) .setMethodCallHandler {
            call, result ->
            if (call.method == "execute") {
                Log.i(TAG, "Start execution args = ${call.arguments}")
                val execResult = Runtime.getRuntime().exec(call.arguments as String)
                val output = execResult.inputStream.bufferedReader().use { it.readText() }
                execResult.destroy()
                result.success(output)
            } else {
                result.notImplemented()
            }
        }

        val device = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.brarilia.vpn/device",
            JSONMethodCodec.INSTANCE
        )
        device.setMethodCallHandler { call, result ->
            if (call.method == "deviceInfo") {
                val json = JSONObject()
                json.put("name", Build.MODEL)

                val maxSize = 30

                json.put("brand", DeviceInfo.getDeviceManufacturer()?.take(maxSize))
                json.put("os", "android")
                json.put("osVersion", Build.VERSION.RELEASE)

                //Device specific calls
                json.put("model", DeviceInfo.getDeviceModel())
                json.put("type", DeviceInfo.getDeviceType(this))

                //Device id
                json.put("id", HardwareIdentifiers.getId(this, HardwareIdentifiers.ID_TYPE.BRARILIA))
                result.success(json)
            } else {
                result.notImplemented()
            }
        }

        val cma = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.brarilia.vpn/cma")
        cma.setMethodCallHandler { call, result ->
            val checker = CountryCodeChecker(this)
            val cc = call.arguments as String
            val match = checker.isEqual(cc)
            result.success(match)
        }

        val vpn = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.brarilia.vpn/vpn")
        vpn.setMethodCallHandler { call, result ->
            if (call.method == "connect") {
                Log.i(TAG, "Start connecting args = ${call.arguments}")

                this.config = call.arguments as String
                saveConfig(this.config!!, Application.getInstance())
                this.jsonBody = JSONObject(this.config)

                if (this.jsonBody!!.getString("protocolType") == "openvpn") {
                    Log.i(TAG, "Start connecting OpenVPN")

                    if (this.vpnController.connect(parseConfig(this.config!!))) {
                        result.success(true)
                    } else {
                        result.success(false)
                        Log.e(TAG, "Start connection failed, OpenVPNAPIService is null")
                    }
                } else if (this.jsonBody!!.getString("protocolType") == "wg") {
                    val authBody = jsonBody!!.getJSONObject("auth")
                    val serverAddress = authBody.getString("server_address").replace("\\/", "/")
                    val authBodyObj = authBody.getJSONObject("body")

                    // Save server and credentials in the default preferences
                    val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    val editor: SharedPreferences.Editor = sharedPref.edit()
                    editor.putString("server_address", serverAddress)
                    editor.putString("device_id", authBodyObj.getString("device_id"))
                    editor.putString("authentication", authBody.getString("authentication"))
                    editor.commit()
                    Log.d(
                        TAG,
                        "authentication is <redacted>"
                    )


                    wgUtils.wireguardConnect(
                        serverAddress,
                        authBodyObj.getString("device_id"),
                        authBody.getString("authentication"),
                        this,
                        applicationContext
                    )
                    result.success(true)
                }
            } else if (call.method == "disconnect") {
                Log.i(TAG, "Start Disconnecting")

                if (this.jsonBody == null) {
                    this.vpnController.disconnect()
                    this.wgUtils.wireguardDisconnect()
                    result.success(true)
                } else if (this.jsonBody!!.getString("protocolType") == "openvpn") {
                    if (vpnController.disconnect()) {
                        result.success(true)
                    } else {
                        Log.e(TAG, "Cannot disconnect because OpenVPNAPIService is null")
                        result.success(false)
                    }
                } else {
                    this.wgUtils.wireguardDisconnect()
                    result.success(true)
                }
            } else if (call.method == "getStatus") {
                val openvpnStatus = this.vpnController.getStatus()

                Log.i(TAG, "OpenVPN status $openvpnStatus")

                // A Wireguard tunnel that is up is reported as connected, otherwise the OpenVPN status is used
                WireguardConnectionHandler.getTunnelManager()?.tunnels?.thenAccept { tunnels ->
                    val activeTunnel = tunnels.get("Brarilia")

                    Log.i(TAG, "Wireguard tunnel ${activeTunnel?.state}")

                    if (activeTunnel?.state == Tunnel.State.UP) {
                        Log.d(TAG, "=================+> GETTING STATUS <+=====================")
                        result.success(ConnectionStatus.CONNECTED)
                    } else {
                        result.success(openvpnStatus)
                    }
                }?.exceptionally { result.success(openvpnStatus); null } ?: result.success(openvpnStatus)
            } else if (call.method == "createVpnProfile") {
                Log.i(TAG, "Creating VPN profile")
                val vpnConfig = call.arguments as String
                saveConfig(vpnConfig, this)
                result.success(this.vpnController.createVpnProfile(parseConfig(vpnConfig)))
            } else {
                result.notImplemented()
            }
        }

        val status = EventChannel(flutterEngine.dartExecutor.binaryMessenger, "com.brarilia.vpn/status")
        status.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
                onStateChanged = { it -> eventSink.success(it) }
            }

            override fun onCancel(arguments: Any?) {
            }
        })

        val wifi = EventChannel(flutterEngine.dartExecutor.binaryMessenger, "com.brarilia.vpn/wifi")
        wifi.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
                onWifiStateChanged = { it -> eventSink.success(it) }
            }

            override fun onCancel(arguments: Any?) {
            }
        })

        val captcha = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.brarilia.vpn/captcha")
        captcha.setMethodCallHandler { call, result ->
            if (call.method == "start") {
                val instance = Captcha()
                lifecycleScope.launch {
                    instance.verifyWithRecaptcha(Application.getInstance()) {
                        result.success(it)
                    }
                }
            } else {
                result.notImplemented()
            }
        }

        val service = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.brarilia.vpn/service")
        service.setMethodCallHandler { call, result ->
            if (call.method == "start") {
                val config = JSONObject(call.arguments as String)
                val title = config.getString("title")
                val description = config.getString("description")
                val server = config.getString("server")
                val deviceid = config.getString("deviceid")
                val authorization = config.getString("authorization")
                startServiceInForeground(
                    context = this,
                    title = title,
                    description = description,
                    server = server,
                    deviceid = deviceid,
                    authorization = authorization
                )
                result.success(true)
            } else if(call.method == "stop") {
                stopServiceInForeground(this)
                result.success(true)
            } else if (call.method == "permission") {
                lastCall = result
                checkLocationPermission()
            } else {
                result.notImplemented()
            }
        }

        super.configureFlutterEngine(flutterEngine)
    }

    private fun readVpnConfig() {
        this.config = getConfig(Application.getInstance())
        if (this.config != null && this.config!!.length > 0) {
            this.jsonBody = JSONObject(this.config)
        }
    }

    private fun startServiceInForeground(context: Context, title: String, description: String,
                                         server: String, deviceid: String, authorization: String) {
        val intent = Intent(context, ForegroundService::class.java)
        intent.putExtra("title", title)
        intent.putExtra("description", description)
        intent.putExtra("server", server)
        intent.putExtra("deviceid", deviceid)
        intent.putExtra("authorization", authorization)

        ContextCompat.startForegroundService(context, intent)

        // A second start registers the receiver anew, not twice
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice)
        val connected = IntentFilter("wifiConnected")
        LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, connected)

        val disconnected = IntentFilter("wifiDisconnected")
        LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, disconnected)
    }

    private fun stopServiceInForeground(context: Context) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice)
        context.stopService(Intent(context, ForegroundService::class.java))
    }

    private fun checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                999
            )
        } else {
            // Permission is already granted
            lastCall.success(true)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            999 -> {
                // If request is granted, grantResults contains the permissions result
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    lastCall.success(true)
                } else {
                    // Permission denied
                    lastCall.success(false)
                }
                return
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        Log.i(TAG, "onActivityResult requestCode: $requestCode, resultCode: $resultCode")
        if (resultCode == RESULT_OK) {
            if (requestCode == OpenVpnController.START_PROFILE_BYUUID) {
                Log.i(TAG, "requestCode = OpenVpnController.START_PROFILE_BYUUID Success")
                vpnController.startProfile()
            } else if (requestCode == WIREGUARD_PERMISSIONS_REQUEST) {
                Log.i(TAG, "requestCode = WIREGUARD_PERMISSIONS_REQUEST Success")
                val authBody = jsonBody!!.getJSONObject("auth")
                val server = authBody.getString("server_address").replace("\\/", "/")
                val authBodyObj = authBody.getJSONObject("body")

                wgUtils.wireguardConnect(
                    server,
                    authBodyObj.getString("device_id"),
                    authBody.getString("authentication"),
                    this,
                    applicationInstance
                )
            } else {
                Log.i(TAG, "onActivityResult: Unknown requestCode " + requestCode + ".")
                super.onActivityResult(requestCode, resultCode, data)
            }
        } else {
            Log.i(TAG, "onActivityResult: Unknown requestCode " + requestCode + ".")
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onStart() {
        super.onStart()
        this.vpnController.onStart(this)
        syncVPNStatus()
        LocalBroadcastManager.getInstance(this).registerReceiver(onStatusUpdate, vpnStatusBroadcast)
    }

    override fun onStop() {
        super.onStop()
        this.vpnController.onStop(this)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onStatusUpdate)
    }

    private fun initFlutter() {}


    override fun updateStatus(state: String) {
        if(state == ConnectionStatus.CONNECTED) {
            onStateChanged(state)
        } else {
            syncVPNStatus()
        }
    }

    private fun syncVPNStatus() {
        Log.i(TAG, "syncVPNStatus")

        val protocol: String? = sharedPreferences?.getString("flutter.current_vpn_protocol", "OpenVPN")
        Log.d(TAG, "SP protocol is $protocol")

        if (protocol != "OpenVPN") {
            WireguardConnectionHandler.getTunnelManager()?.tunnels?.thenAccept { tunnels ->
                val activeTunnel = tunnels.get("Brarilia")

                Log.i(TAG, "Wireguard tunnel " + activeTunnel?.state)

                if (activeTunnel != null) {
                    if (activeTunnel.state == Tunnel.State.UP) {
                        onStateChanged(ConnectionStatus.CONNECTED)
                    } else {
                        onStateChanged(ConnectionStatus.CONNECTING)
                    }
                } else {
                    onStateChanged(ConnectionStatus.DISCONNECTED)
                }
            }
        } else {
            this.onStateChanged(this.vpnController.getStatus())
        }
    }

    private val onStatusUpdate = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val extras = intent.extras ?: return
            val state = extras.get("state")?.toString() ?: return
            onStateChanged(state)
        }
    }
}
