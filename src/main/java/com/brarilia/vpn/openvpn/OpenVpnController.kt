/*
 * Drives a VPN connection through an OpenVPN service hosted in the same app, behind the shared
 * controller interface. onStart binds the internal service first. Once that connects, the app's
 * own package is added to its allowed callers, and only then is the API service bound; that
 * binding registers a status callback and, when needed, rebuilds the single embedded profile from
 * a bundled asset. Status strings from the callback are posted to a Handler, mapped to
 * ConnectionStatus values and passed to the listener. Connect, disconnect and profile updates all
 * act on the stored profile UUID, and they return false or throw while the API binder is absent.
 */
package com.brarilia.vpn.openvpn

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteException
import android.util.Log
import com.brarilia.vpn.Application
import com.brarilia.wglib.ConnectionStatus
import com.brarilia.vpn.IVpnController
import com.brarilia.vpn.R
import com.brarilia.vpn.VpnConfig
import com.brarilia.vpn.VpnStatusListener
import de.blinkt.openvpn.api.IOpenVPNAPIService
import de.blinkt.openvpn.api.IOpenVPNStatusCallback
import de.blinkt.openvpn.api.VpnProfileConfig
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.Reader

/**
 * All state lives on the one companion-held instance, so later callbacks use the activity and
 * listener from the most recent getInstance call that supplied them.
 */
class OpenVpnController private constructor() : Handler.Callback, IVpnController {
    private var context: Context = Application.instance

    /**
     * The persisted profile UUID is read with a default of "", and an empty value is treated as
     * "no profile created yet".
     */
    private val vpnUuidPreferences: String = "VpnProfileUUID"
    /**
     * The rebuild flag defaults to true when it is absent, so the first API connection after
     * install rebuilds the profile.
     */
    private val vpnUuidForceResetKey: String = "vpnUuidForceResetKey"
    private val profileName: String = context.getString(R.string.app_name)

    private val openVpnConfigurationFile: String = "aviravpn.vpn"

    /**
     * Handler(this) binds to the looper of the thread that calls onStart, so status updates from
     * binder threads reach handleMessage on that thread.
     */
    private var mHandler: Handler? = null
    private var vpnStatusListener: VpnStatusListener? = null

    /**
     * The service connections set these binders and clear them again on disconnect; null means the
     * service is not currently connected.
     */
    private var openVPNAPIService: IOpenVPNAPIService? = null
    private var openVPNServiceInternal: IOpenVPNServiceInternal? = null

    private var vpnProfileUUID: String
    private var shouldForceUpdate: Boolean

    /**
     * These flags are true only when bindService returned true, so unbindService releases only
     * real bindings and then resets the flags, which makes a repeated onStop harmless.
     */
    private var mShouldUnbindOpenVPN = false
    private var mShouldUnbindOpenVPNInternal = false

    private var activity: Activity? = null

    private val sharedPreferences: SharedPreferences = Application.instance
        .getSharedPreferences("BrariliaVPNSharedPreferences", Context.MODE_PRIVATE)

    init {
        vpnProfileUUID = sharedPreferences.getString(vpnUuidPreferences, "")!!
        shouldForceUpdate = sharedPreferences.getBoolean(vpnUuidForceResetKey, true)
    }

    /**
     * The API service is bound inside this callback so that binding happens only after the app's
     * package is on the internal service's allowed list. A RemoteException is rethrown unchecked.
     */
    private val connectionOpenVPNServiceInternal = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            openVPNServiceInternal = IOpenVPNServiceInternal.Stub.asInterface(service)
            try {
                // register the vpn package to allowed apps
                openVPNServiceInternal!!.addAllowedExternalApp(context.packageName)
                mShouldUnbindOpenVPN = bindOpenVPNAPIService(context)
            } catch (e: RemoteException) {
                Log.e(TAG, "Cannot get permission for OpenVpnService", e)
                throw RuntimeException(e)
            }
        }

        // The binding itself is kept; only the reference is dropped, so calls needing this binder
        // must wait for a reconnect.
        override fun onServiceDisconnected(className: ComponentName) {
            openVPNServiceInternal = null
        }
    }

    private val connectionOpenVPNAPIService = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            openVPNAPIService = IOpenVPNAPIService.Stub.asInterface(service)
            // The callback is registered as soon as the binder arrives, so every later state
            // change flows into handleMessage.
            openVPNAPIService!!.registerStatusCallback(openVPNStatusCallback)
            Log.i(
                "LaunchActivity",
                "onServiceConnected mService ${openVPNAPIService.toString()}"
            )
            // The profile is rebuilt when no UUID is stored or the force flag is set. The flag is
            // cleared in memory and in the stored value, so a rebind keeps the profile.
            if (vpnProfileUUID.isEmpty() || shouldForceUpdate) {
                // The profile is built from the activity's assets, which needs the activity that
                // was stored through getInstance.
                setupProfile(
                    activity!!, openVPNAPIService!!, openVpnConfigurationFile, profileName
                )
                shouldForceUpdate = false
                sharedPreferences.edit()
                    .putBoolean(vpnUuidForceResetKey, false)
                    .apply()
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // Clearing the reference makes connect and disconnect return false until the service
            // reconnects.
            openVPNAPIService = null
        }
    }

    /**
     * Runs on a binder thread. It packs state and message into one "state|message" string and
     * hands that to the Handler, and it ignores the uuid and level values.
     */
    private val openVPNStatusCallback = object : IOpenVPNStatusCallback.Stub() {
        override fun newStatus(uuid: String?, state: String, message: String, level: String) {
            Log.i(TAG, "openVPNStatusCallback newStatus state = $state, message = $message")
            Message.obtain(mHandler, MSG_UPDATE_STATE, "$state|$message").sendToTarget()
        }
    }

    private fun bindOpenVPNAPIService(context: Context): Boolean {
        Log.i(TAG, "bindOpenVPNAPIService")
        // The intent is named after the AIDL interface and restricted to this app's package, so
        // only the app's own service can match it.
        val intent = Intent(IOpenVPNAPIService::class.java.name)
        intent.setPackage(context.packageName)
        return context.bindService(intent, connectionOpenVPNAPIService, Context.BIND_AUTO_CREATE)
    }

    private fun bindOpenVPNAPIServiceInternal(context: Context): Boolean {
        Log.i(TAG, "bindOpenVPNAPIServiceInternal")
        val intent = Intent(context, OpenVPNService::class.java)
        intent.action = "de.blinkt.openvpn.START_SERVICE"
        return context.bindService(intent, connectionOpenVPNServiceInternal, Context.BIND_AUTO_CREATE)
    }

    /**
     * The activity argument is not used here; the controller uses the activity that getInstance
     * stored.
     */
    override fun onStart(activity: Activity?) {
        Log.i(TAG, "onStart")
        mHandler = Handler(this)
        mShouldUnbindOpenVPNInternal = bindOpenVPNAPIServiceInternal(context)
    }

    /**
     * The API connection is unbound before the internal one, reversing the order in which they
     * were bound.
     */
    private fun unbindService(context: Context) {
        Log.i(TAG, "unbindService")
        if (mShouldUnbindOpenVPN) {
            context.unbindService(connectionOpenVPNAPIService)
            mShouldUnbindOpenVPN = false
        }
        if (mShouldUnbindOpenVPNInternal) {
            context.unbindService(connectionOpenVPNServiceInternal)
            mShouldUnbindOpenVPNInternal = false
        }
    }

    override fun onStop(activity: Activity) {
        Log.i(TAG, "onStop")
        unbindService(context)
    }

    /**
     * The service's existing profiles are removed first, so after a successful read the embedded
     * profile is the only one left.
     */
    fun setupProfile(
        activity: Activity,
        openVPNAPIService: IOpenVPNAPIService,
        openVpnConfigurationFile: String,
        profileName: String
    ) {
        deleteVPNProfiles(openVPNAPIService)
        createEmbeddedVpnProfile(activity, openVPNAPIService, openVpnConfigurationFile, profileName)
    }

    private fun deleteVPNProfiles(openVPNAPIService: IOpenVPNAPIService) {
        for (profile in openVPNAPIService.profiles) {
            openVPNAPIService.removeProfile(profile.mUUID)
        }
        Log.i(TAG, "Profiles cleared")
    }

    private fun createEmbeddedVpnProfile(
        activity: Activity,
        openVPNAPIService: IOpenVPNAPIService,
        openVpnConfigurationFile: String,
        profileName: String
    ) {
        try {
            // The asset is read line by line and rejoined with a newline after each line, so the
            // lines "a" and "b" become "a\nb\n".
            val inputReader: Reader = InputStreamReader(activity.assets.open(openVpnConfigurationFile))
            val bufferedReader: BufferedReader = BufferedReader(inputReader)
            var line = ""

            // The loop body is empty: the also block appends each non-null line as a side effect,
            // and the loop ends when readLine returns null.
            while (bufferedReader.readLine()?.also { line += "$it\n" } != null) {
            }
            bufferedReader.readLine()
            bufferedReader.close()
            // The new UUID replaces the in-memory one and is persisted, so later launches reuse
            // it. On an IOException the previous UUID stays in place.
            vpnProfileUUID = openVPNAPIService.addNewVPNProfile(profileName, false, line).mUUID
            sharedPreferences.edit().putString(vpnUuidPreferences, vpnProfileUUID).apply()

        } catch (e: IOException) {
            Log.e(TAG, "cannot read vpn configuration file", e)
        }
        Log.i(TAG, "Embedded VpnProfile created")
    }

    /**
     * Writes the server, user name and password from config into the profile with the given UUID
     * every time it is called, with no comparison first.
     */
    private fun checkForVpnProfileUpdate(
        context: Context?,
        uuid: String,
        openVPNAPIService: IOpenVPNAPIService,
        config: VpnConfig
    ) {
        openVPNAPIService.saveVPNProfile(
            uuid,
            VpnProfileConfig(config.server, config.userName, config.password)
        )
    }

    private fun connect(
        context: Context,
        openVPNAPIService: IOpenVPNAPIService,
        uuid: String,
        config: VpnConfig
    ) {
        Log.i(TAG, "Connect to  Current Profile $vpnProfileUUID")
        // The credentials are saved before the start request, so the profile starts with the
        // current config.
        checkForVpnProfileUpdate(context, uuid, openVPNAPIService, config)
        prepareStartProfile(
            START_PROFILE_BYUUID,
            context,
            openVPNAPIService,
            uuid
        )
    }

    /**
     * Uses the stored UUID and throws if the API service is not bound.
     */
    override fun startProfile() {
        startProfile(vpnProfileUUID, openVPNAPIService!!)
    }

    private fun startProfile(uuid: String, openVPNAPIService: IOpenVPNAPIService) {
        try {
            // A RemoteException is logged and swallowed, so the caller gets no signal that the
            // start failed.
            openVPNAPIService.startProfile(uuid)
        } catch (e: RemoteException) {
            Log.e(TAG, "cannot read vpn configuration file", e)
        }
    }

    private fun disconnect(openVPNAPIService: IOpenVPNAPIService) {
        Log.i(TAG, "Disconnect VPN")
        openVPNAPIService.disconnect()
    }

    private fun prepareStartProfile(
        requestCode: Int,
        context: Context?,
        openVPNAPIService: IOpenVPNAPIService,
        uuid: String
    ) {
        // A null intent leads straight to starting the profile. Otherwise, system VPN consent is
        // checked through the stored activity.
        val intent = openVPNAPIService.prepareVPNService()
        if (intent == null) {
            startProfile(uuid, openVPNAPIService)
        } else {
            askForVpnPermission(activity!!, requestCode, openVPNAPIService, uuid)
        }
    }

    private fun askForVpnPermission(
        activity: Activity,
        requestCode: Int,
        openVPNAPIService: IOpenVPNAPIService,
        uuid: String
    ) {
        Log.i(TAG, "createVpnProfile")
        // VpnService.prepare returns null when the app already holds VPN consent. Otherwise the
        // consent screen is launched with requestCode, and this method does not start the profile
        // in that branch.
        val intent = VpnService.prepare(activity)
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode)
        } else {
            startProfile(uuid, openVPNAPIService)
        }
    }

    /**
     * Only the text before the first "|" is used, so "CONNECTED|SUCCESS" yields "CONNECTED". For
     * EXITING, the listener first gets DISCONNECTING and then, after disconnect, DISCONNECTED.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (msg.what == MSG_UPDATE_STATE) {
            if (msg.obj != null) {
                Log.i(TAG, "OpenVPN MI: -> ${msg.obj}")
                val state = msg.obj.toString().split("|")[0]
                lastStatusMessage = state
                vpnStatusListener?.updateStatus(parseStatusMessage(state))
                when (state) {
                    EXITING -> {
                        disconnect()
                        vpnStatusListener?.updateStatus(ConnectionStatus.DISCONNECTED)
                    }
                }
            }
        }
        // Returning true marks every message as handled, including ones with other what values.
        return true
    }

    /**
     * Any state not listed maps to CONNECTING; for example, "WAIT" reports CONNECTING.
     */
    private fun parseStatusMessage(state: String): String {
        Log.i(TAG, "parseStatusMessage = $state")
        return when {
            state == CONNECTED -> ConnectionStatus.CONNECTED
            state == EXITING -> ConnectionStatus.DISCONNECTING
            state == NOPROCESS || state == NONETWORK || state == USER_VPN_PERMISSION_CANCELLED -> ConnectionStatus.DISCONNECTED
            else -> ConnectionStatus.CONNECTING
        }
    }

    /**
     * Returns false without doing anything when the API service is unbound. A true result means
     * the request was issued, not that the tunnel is up.
     */
    override fun connect(config: VpnConfig): Boolean {
        openVPNAPIService?.let {
            connect(context, openVPNAPIService!!, vpnProfileUUID, config)
            return true
        }
        return false
    }

    override fun disconnect(): Boolean {
        openVPNAPIService?.let {
            disconnect(openVPNAPIService!!)
            return true
        }
        return false
    }

    override fun getStatus(): String {
        // Before any status arrives, lastStatusMessage is NOPROCESS, so this reports DISCONNECTED.
        return parseStatusMessage(lastStatusMessage)
    }

    /**
     * Unlike connect, this dereferences the API binder directly, so it throws when unbound;
     * otherwise it returns true.
     */
    override fun createVpnProfile(config: VpnConfig): Boolean {
        checkForVpnProfileUpdate(context, vpnProfileUUID, openVPNAPIService!!, config)
        return true
    }

    companion object {
        /**
         * Created eagerly with the companion, and it reads Application.instance and a string
         * resource, so the application must already be initialised.
         */
        private val openVpnController: OpenVpnController = OpenVpnController()

        private const val TAG = "OpenVpnController"
        val MSG_UPDATE_STATE = 0

        private const val CONNECTED = "CONNECTED"
        private const val NOPROCESS = "NOPROCESS"
        private const val EXITING = "EXITING"
        private const val NONETWORK = "NONETWORK"
        private const val USER_VPN_PERMISSION_CANCELLED = "USER_VPN_PERMISSION_CANCELLED"
        /**
         * This request code is passed to startActivityForResult when VPN consent is needed.
         */
        val START_PROFILE_BYUUID = 1
        var lastStatusMessage = NOPROCESS

        /**
         * Non-null arguments overwrite the stored activity and listener, while null arguments keep
         * the earlier values.
         */
        fun getInstance(activity: Activity?, vpnStatusListener: VpnStatusListener?
        ): OpenVpnController {
            activity?.let { openVpnController.activity = it }
            vpnStatusListener?.let { openVpnController.vpnStatusListener = it }
            return openVpnController
        }

    }
}
