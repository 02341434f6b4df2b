/*
 * Registers three OpenVPN notification channels at rising importance: background, status and user
 * request. onCreate delegates to a private routine that builds each channel from string resources
 * and hands it to the NotificationManager.
 */
package com.brarilia.vpn.openvpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import com.brarilia.vpn.R

/**
 * Helper that registers the OpenVPN notification channels.
 */
class ICSOpenVpnHelper {

    fun onCreate(context: Context) {
        createNotificationChannels(context)
    }

    private fun createNotificationChannels(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // name and mChannel are reused for all three channels, so each channel must be registered
        // before these variables are reassigned.
        var name: CharSequence = context.getString(R.string.channel_name_background)
        // Channel IDs are fixed strings, so repeated calls re-register the same three channels
        // instead of adding new ones.
        val notIdbg = "openvpn_bg"
        var mChannel = NotificationChannel(notIdbg, name, NotificationManager.IMPORTANCE_MIN)
        mChannel.description = context.getString(R.string.channel_description_background)
        mChannel.enableLights(false)
        mChannel.lightColor = Color.DKGRAY
        nm.createNotificationChannel(mChannel)
        name = context.getString(R.string.channel_name_status)
        val notId = "openvpn_newstat"
        mChannel = NotificationChannel(notId, name, NotificationManager.IMPORTANCE_LOW)
        mChannel.description = context.getString(R.string.channel_description_status)
        mChannel.enableLights(true)
        mChannel.lightColor = Color.BLUE
        nm.createNotificationChannel(mChannel)
        name = context.getString(R.string.channel_name_userreq)
        val userreq = "openvpn_userreq"
        // High importance with vibration makes this channel the most prominent, unlike the
        // minimal-importance background channel.
        mChannel = NotificationChannel(userreq, name, NotificationManager.IMPORTANCE_HIGH)
        mChannel.description = context.getString(R.string.channel_description_userreq)
        mChannel.enableVibration(true)
        mChannel.lightColor = Color.CYAN
        nm.createNotificationChannel(mChannel)
    }


}
