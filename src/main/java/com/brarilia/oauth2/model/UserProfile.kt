/*
 * Parses a user record from a JSON response and renders a placeholder avatar from the user's
 * initials. The constructor reads data.id and data.attributes, and an empty string leaves every
 * field empty. picture() draws the text chosen by generatePictureText in white on a square of the
 * profile colour. It then encodes the bitmap as PNG and stores the bytes before returning them.
 */
package com.brarilia.oauth2.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextUtils

import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat

import com.brarilia.common.GSONModel
import com.brarilia.common.R

import java.io.ByteArrayOutputStream
import java.util.Locale

import kotlin.math.min

import org.json.JSONObject

class UserProfile(json: String) : GSONModel {

    var id = ""
    var firstName = ""
    var lastName = ""
    var email = ""
    var gdprConsentDate = ""
    var gdprConfirmDate = ""
    var optin = ""
    /**
     * lateinit, so it holds a value only after picture() has run, and each call replaces it.
     */
    private lateinit var userPicture: ByteArray

    init {
        // A non-empty string must contain a data object holding attributes and id, or org.json
        // throws JSONException.
        if (json.isNotEmpty()) {
            val jsonObject: JSONObject = JSONObject(json).getJSONObject("data")
            val attributes = jsonObject.getJSONObject("attributes")
            id = jsonObject.getString("id")

            // gdpr_consent, gdpr_confirm and optin are optional, and a JSON null comes back from
            // getString as the text "null", which becomes an empty string.
            if (attributes.has("gdpr_consent")) {
                val gdprConsent = attributes.getString("gdpr_consent")
                gdprConsentDate = if (gdprConsent == null || gdprConsent == "null") "" else gdprConsent
            }
            if (attributes.has("gdpr_confirm")) {
                val gdprConfirm = attributes.getString("gdpr_confirm")
                gdprConfirmDate = if (gdprConfirm == null || gdprConfirm == "null") "" else gdprConfirm
            }

            if (attributes.has("optin")) {
                val optin = attributes.getString("optin")
                this.optin = if (optin == null || optin == "null") "" else optin
            }

            // first_name and last_name are required here, so a missing key throws JSONException.
            val firstName = attributes.getString("first_name")
            val lastName = attributes.getString("last_name")

            this.firstName = if (firstName == "null") "" else firstName
            this.lastName = if (lastName == "null") "" else lastName

            email = attributes.getString("email")
        }
    }

    fun picture(context: Context, @FontRes fontRes: Int? = null): ByteArray {
        userPicture = generateGenericPicture(context, fontRes)
        return userPicture
    }

    private fun generateGenericPicture(context: Context, @FontRes fontRes: Int? = null): ByteArray {
        val text = generatePictureText(firstName, lastName, email)

        // The bitmap is 196 pixels square, and RGB_565 stores no alpha channel, so the background
        // fully covers it.
        val size = 196
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)

        canvas.drawColor(context.resources.getColor(R.color.profile_pic_color))

        val paint = Paint()
        paint.apply {
            isAntiAlias = true
            color = Color.WHITE
            textSize = 96f
        }

        // Without a font resource the paint keeps its default typeface; otherwise the given font
        // is made bold.
        fontRes?.let {
            paint.typeface = Typeface.create(ResourcesCompat.getFont(context, it), Typeface.BOLD)
        }

        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)

        // The bounds are measured from the baseline origin, so subtracting their exact centre
        // centres the glyphs: bounds top -70 and bottom 0 give centreY -35, so y = 98 + 35 = 133.
        val x = size / 2f - bounds.exactCenterX()
        val y = size / 2f - bounds.exactCenterY()

        canvas.drawText(text, x, y, paint)

        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)

        val byteArray = baos.toByteArray()
        baos.close()

        return byteArray
    }

    // Up to two upper-case initials taken from the name, or from the e-mail when no name is set
    internal fun generatePictureText(firstName: String, lastName: String, email: String): String {
        // With only a first name "anna" the result is "AN", with "Anna" and "Berg" it is "AB", and
        // min() keeps one-letter names from overflowing.
        val initials = if (!TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName))
            firstName.substring(0, min(2, firstName.length))
        else if (TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName))
            lastName.substring(0, min(2, lastName.length))
        else if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            val f = firstName.substring(0, 1)
            val l = lastName.substring(0, 1)
            f + l
        } else if (!TextUtils.isEmpty(email)) {
            val index = email.indexOf('@')
            if (email.contains("@"))
                email.substring(0, min(2, index))
            else
                email.substring(0, min(2, email.length))
        } else {
            ""
        }
        // The default locale's case rules apply, so the same initials can upper-case differently
        // on other devices, for example a dotted İ under Turkish.
        return initials.uppercase(Locale.getDefault())
    }
}
