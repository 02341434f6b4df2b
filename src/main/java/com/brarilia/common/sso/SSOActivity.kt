package com.brarilia.common.sso

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Subclasses supply the SSOContract callbacks, and SSOFragment runs the auth flow.
 */
abstract class SSOActivity : AppCompatActivity(), SSOContract {

    private lateinit var ssoFragment: SSOFragment

    /**
     * Both properties read the lateinit fragment, so reading them before onCreate throws
     * UninitializedPropertyAccessException.
     */
    val authMethod: SSOFragment.AuthMethod
        get() = ssoFragment.authMethod

    val authType: SSOFragment.AuthType
        get() = ssoFragment.authType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // add fragment to manage auth flow; after a configuration change the restored one is kept
        ssoFragment = supportFragmentManager.fragments.filterIsInstance<SSOFragment>().firstOrNull()
            ?: SSOFragment().also { supportFragmentManager.beginTransaction().add(android.R.id.content, it).commit() }
    }

    /** Facebook's login dialog is started from this activity: its result goes on to the fragment's callback manager. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ssoFragment.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {

        // give fragment a chance to handle the back button
        if (!ssoFragment.onBackPressed()) {
            // fragment didn't consume event, handle here
            super.onBackPressed()
        }
    }
}
