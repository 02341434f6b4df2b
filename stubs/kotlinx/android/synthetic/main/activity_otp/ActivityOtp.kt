/*
 * Stand-in for the output of the kotlin-android-extensions compiler plugin (not to be had) for
 * layout activity_otp: its views as properties of an Activity, each looked up by id.
 */
package kotlinx.android.synthetic.main.activity_otp

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.brarilia.common.R

val Activity.textViewOtpError: TextView get() = findViewById<TextView>(R.id.textViewOtpError)!!
val Activity.textViewOtpDescription: TextView get() = findViewById<TextView>(R.id.textViewOtpDescription)!!
val Activity.buttonContinueOtp: Button get() = findViewById<Button>(R.id.buttonContinueOtp)!!
val Activity.editTextOtp: EditText get() = findViewById<EditText>(R.id.editTextOtp)!!
val Activity.checkboxTrustDevice: CheckBox get() = findViewById<CheckBox>(R.id.checkboxTrustDevice)!!
val Activity.resendCode: TextView get() = findViewById<TextView>(R.id.resendCode)!!
