/*
 * Turns a backend login reply into stored state and notifications, with one instance acting as
 * both the success and the error listener of a single login request. On a successful reply it
 * saves the server operation and device id, decides from the returned email whether the user is
 * anonymous, stores the profile and starts an image download. It then tells the optional listener
 * and posts an event on the default EventBus. Failed replies and transport errors both end in
 * onAuthError and an AuthFailEvent, so other modules can follow logins without holding a listener.
 */
package com.brarilia.common.authentication;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.brarilia.common.GeneralPrefs;
import com.brarilia.common.authentication.models.LoginResponse;
import com.brarilia.common.authentication.models.Subscription;
import com.brarilia.common.authentication.models.User;
import com.brarilia.common.authentication.models.UserProfile;
import com.brarilia.common.backend.WebUtility;
import com.brarilia.common.backend.oe.OeRequestQueue;
import com.brarilia.common.database.Settings;
import com.brarilia.common.events.AuthFailEvent;
import com.brarilia.common.events.AuthSuccessEvent;
import com.brarilia.common.events.UserProfileUpdatedEvent;
import com.brarilia.common.gcm.GCMRegistration;
import com.brarilia.common.utils.validation.EmailConstraintChecker;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

@Deprecated
public class AuthenticationCallback implements Response.Listener<LoginResponse>, Response.ErrorListener {

    private static final String TAG = AuthenticationCallback.class.getSimpleName();
    /**
     * Holds the application context rather than the one passed in, so a pending request does not
     * keep an activity alive.
     */
    private Context mContext;
    /**
     * Stays null when no listener was given. The weak reference lets the listener be collected
     * before the reply arrives; in that case it is skipped silently, while the events are still
     * posted.
     */
    private WeakReference<AuthenticationListener> mResponseCallbackRef;

    public AuthenticationCallback(Context context) {
        mContext = context.getApplicationContext();
    }

    public AuthenticationCallback(Context context, AuthenticationListener responseCallback) {
        this(context);
        if (responseCallback != null) {
            mResponseCallbackRef = new WeakReference<>(responseCallback);
        }
    }

    @Override
    public void onResponse(LoginResponse response) {
        boolean isSuccess = response.isSuccess();
        if (!isSuccess) {
            // For example, status code 403 with status "denied" yields "[403] denied".
            String errorMessage = String.format("[%d] %s", response.getStatusCode(), response.getStatus());
            if (mResponseCallbackRef != null) {
                AuthenticationListener listener = mResponseCallbackRef.get();
                if (listener != null) {
                    listener.onAuthError(response.getStatusCode(), errorMessage);
                }
            }
            // notify other modules of authentication failure
            EventBus.getDefault().post(new AuthFailEvent(response.getStatusCode(), errorMessage));
            // Returning here means no preference is written for a failed login.
            return;
        }
        GeneralPrefs.setOeServerOperation(mContext, response.getOperation());

        final String deviceId = response.getDeviceId();
        // Push registration starts only when the server returned a device id, and only after that
        // id is saved.
        if (!TextUtils.isEmpty(deviceId)) {
            Settings.saveDeviceId(deviceId);
            GCMRegistration.getInstance().register(mContext, null);
        }

        User user = response.getUser();

        // A null user, a null email or an email that fails the format check all count as
        // anonymous, so onAuthSuccess can receive a null user.
        boolean isAnonymous = user == null || user.getEmail() == null
                || !EmailConstraintChecker.isValidEmailFormat(user.getEmail());
        GeneralPrefs.setAnonymous(mContext, isAnonymous);

        if (!isAnonymous) {
            GeneralPrefs.setRegistered(mContext, true);
            final UserProfile userProfile = new UserProfile();
            userProfile
                    .setFirstName(user.getFirstName())
                    .setLastName(user.getLastName())
                    .setEmail(user.getEmail());
            userProfile.save();
            final String url = user.getImageUrl();
            if (!TextUtils.isEmpty(url)) {
                // A width and height of 0 ask Volley not to scale the image. The error listener is
                // null, so a failed download leaves the profile without a picture and posts
                // nothing.
                ImageRequest imageRequest = new ImageRequest(url,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                if (response != null) {
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    // PNG is lossless, so the quality value 100 has no effect. The
                                    // profile is then saved again with the picture bytes, and
                                    // UserProfileUpdatedEvent announces the change.
                                    response.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                    byte[] byteArray = stream.toByteArray();
                                    userProfile.setPicture(byteArray);
                                    userProfile.save();
                                    EventBus.getDefault().post(new UserProfileUpdatedEvent());
                                }
                            }
                        }, 0, 0, null, Bitmap.Config.RGB_565, null);
                OeRequestQueue.getInstance(mContext).add(imageRequest);
            }
        }

        final Subscription subscription = response.getSubscription();

        // These success notifications run right after the image request is queued, so they arrive
        // before any picture is stored.
        if (mResponseCallbackRef != null) {
            final AuthenticationListener responseListener = mResponseCallbackRef.get();
            if (responseListener != null) {
                responseListener.onAuthSuccess(user, subscription);
            }
        }
        // notify other modules of authentication success
        EventBus.getDefault().post(new AuthSuccessEvent(user, subscription));
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // The code and message come from WebUtility, so transport failures reach listeners in the
        // same onAuthError form as server refusals.
        int errorCode = WebUtility.getHTTPErrorCode(volleyError);
        String errorMessage = WebUtility.getMessage(volleyError);
        if (mResponseCallbackRef != null) {
            AuthenticationListener listener = mResponseCallbackRef.get();
            if (listener != null) {
                listener.onAuthError(errorCode, errorMessage);
            }
        }
        EventBus.getDefault().post(new AuthFailEvent(errorCode, errorMessage));
    }
}
