// Stand-in for Facebook's servers, which can't be reached here: the accounts people log in with, the
// access tokens the login dialog issues (see login/StandInFacebookLogin), the Graph API's /me
// (answered for GraphRequest.executeAsync through the Robolectric shadow below) and the share (feed)
// dialog, which posts a link to the logged-in user's wall. All kept in memory.
package com.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.NativeProtocol;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class StandInFacebook {
    /** email -> profile (id, email, first_name, last_name, name) */
    private static final Map<String, JSONObject> users = new HashMap<>();
    /** access token -> the email of its user */
    private static final Map<String, String> tokens = new HashMap<>();
    private static final List<JSONObject> posts = new ArrayList<>();

    private StandInFacebook() {
    }

    /** Logs the person in (making the account on first login) and issues a token for these permissions. */
    public static synchronized AccessToken issueToken(String applicationId, String email, String firstName, String lastName,
                                                      Collection<String> permissions) {
        try {
            JSONObject user = users.get(email);
            if (user == null) {
                user = new JSONObject().put("id", String.valueOf(100000000 + users.size() + 1)).put("email", email)
                        .put("first_name", firstName).put("last_name", lastName).put("name", firstName + " " + lastName);
                users.put(email, user);
            }
            String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, email);
            long now = System.currentTimeMillis();
            return new AccessToken(token, applicationId, user.getString("id"), permissions, null, null, AccessTokenSource.WEB_VIEW,
                    new Date(now + TimeUnit.DAYS.toMillis(60)), new Date(now), new Date(now + TimeUnit.DAYS.toMillis(90)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Graph API's answer to GET /{path}?fields=… for this token: the user's fields the token may read. */
    static synchronized JSONObject graph(String path, AccessToken accessToken, String fields) throws JSONException {
        String email = accessToken == null ? null : tokens.get(accessToken.getToken());
        if (email == null || !"me".equals(path)) {
            return null;
        }
        JSONObject user = users.get(email);
        JSONObject answer = new JSONObject().put("id", user.getString("id"));
        for (String field : (fields == null ? "id,name" : fields).split(",")) {
            boolean allowed = !"email".equals(field) || accessToken.getPermissions().contains("email");
            if (allowed && user.has(field)) {
                answer.put(field, user.get(field));
            }
        }
        return answer;
    }

    /**
     * Plays the share (feed) dialog the SDK started (FacebookActivity with the dialog's parameters):
     * posts the link and quote to the wall of the logged-in user and returns the dialog's result
     * Intent with the new post's id; without a logged-in user, the error result.
     */
    public static synchronized Intent share(Intent dialogIntent) {
        Bundle params = NativeProtocol.getMethodArgumentsFromIntent(dialogIntent).getBundle(NativeProtocol.WEB_DIALOG_PARAMS);
        AccessToken current = AccessToken.getCurrentAccessToken();
        String email = current == null ? null : tokens.get(current.getToken());
        if (email == null) {
            return NativeProtocol.createProtocolResultIntent(dialogIntent, null, new FacebookException("not logged in"));
        }
        try {
            String postId = users.get(email).getString("id") + "_" + (posts.size() + 1);
            posts.add(new JSONObject().put("id", postId).put("from", email)
                    .put("link", params.getString("link")).put("quote", params.getString("quote")));
            Bundle results = new Bundle();
            results.putString("post_id", postId);
            return NativeProtocol.createProtocolResultIntent(dialogIntent, results, null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The posts made through the share dialog, oldest first. */
    public static synchronized List<JSONObject> posts() {
        return new ArrayList<>(posts);
    }

    /** Sends a Graph request to the stand-in instead of graph.facebook.com; the callback runs on the main thread. */
    @Implements(GraphRequest.class)
    public static class ShadowGraphRequest {
        @RealObject
        private GraphRequest request;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            final GraphResponse response;
            try {
                Bundle parameters = request.getParameters();
                JSONObject answer = graph(request.getGraphPath(), request.getAccessToken(),
                        parameters == null ? null : parameters.getString("fields"));
                response = answer != null
                        ? new GraphResponse(request, null, answer.toString(), answer)
                        : new GraphResponse(request, null, new FacebookRequestError(190, "OAuthException", "Invalid OAuth access token."));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            final GraphRequest.Callback callback = request.getCallback();
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(response);
                    }
                });
            }
            return null;
        }
    }
}
