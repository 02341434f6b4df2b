/*
 * Shared helpers and constants for calls to the unified API and its OAuth endpoint. One helper
 * flattens a JSON:API error list into a text block for display or logging. Another builds the
 * request header map from a token and a target URL. The nested classes hold the OAuth parameter
 * names, grant-type values and error codes as string constants.
 */
package com.brarilia.common.unifiedapi;

import android.net.Uri;
import android.util.Log;

import com.gustavofao.jsonapi.Models.ErrorModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnifiedApiUtils {
    public static final String TAG = UnifiedApiUtils.class.getSimpleName();
    public static final String OAUTH_ENPOINT = "oauth";

    /**
     * Each error adds four lines (status, title, detail, source) and then two blank lines. An
     * empty list skips the loop and returns null, not "". A null field is written as the text
     * "null".
     */
    public static String getReadebleErrorReport(List<ErrorModel> errorModels) {
        String msg = null;
        for (ErrorModel model : errorModels) {
            msg = (msg == null ? "" : msg) + model.getStatus() + " \n";
            msg = msg + model.getTitle() + " \n";
            msg = msg + model.getDetail() + " \n";
            msg = msg + model.getSource() + " \n\n\n";
        }
        return msg;
    }

    /**
     * The headerToken is used as the whole Authorization value, so it must already contain its
     * scheme prefix, for example AUTHORISATION_BEARER plus a space plus the token.
     */
    public static Map<String, String> getCommonHeader(String headerToken, String url) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", headerToken);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        // Host comes from the parsed URL. A URL without a host, such as a relative path, puts a
        // null Host value into the map, which HashMap allows.
        Uri uri = Uri.parse(url);
        headers.put("Host", uri.getHost());
        // only the header names are logged, the authorization value stays out of the log
        Log.d(TAG, "Header " + headers.keySet());
        return headers;
    }


    /**
     * Key names and fixed values for OAuth token requests and responses: request and response
     * field names, the supported grant_type values, and the Bearer scheme word.
     */
    public static final class OauthParams {
        public static final String ACCESS_TOKEN_KEY = "access_token";
        public static final String ERROR_DESCRIPTION_KEY = "error_description";
        public static final String TOKEN_KEY = "token";
        public static final String ERROR_KEY = "error";
        public static final String GRANT_TYPE_KEY = "grant_type";

        public static final String PASSWORD = "password";

        public static final String FACEBOOK_GRANT_TYPE = "fb_auth";
        public static final String GOOGLE_GRANT_TYPE = "gg_auth";
        public static final String AUTHORISATION_CODE_GRANT_TYPE = "authorization_code";
        public static final String CLIENT_CREDENTIALS_GRANT_TYPE = "client_credentials";

        public static final String EMAIL = "email";
        public static final String PARTNER_KEY = "partner";

        public static final String AUTHORISATION_BEARER = "Bearer";
    }

    /**
     * OAuth 2.0 error code strings, for comparing against the value read under ERROR_KEY.
     * UNKNOWN_ERROR is one extra code for the cases that match none of the others.
     */
    public static final class OauthErrors {
        public static final String INVALID_GRANT = "invalid_grant";
        public static final String INVALID_REQUEST = "invalid_request";
        public static final String INVALID_CLIENT = "invalid_client";
        public static final String INVALID_SCOPE = "invalid_scope";
        public static final String UNAUTHORIZED_CLIENT = "unauthorized_client";
        public static final String UNSUPPORTED_GRANT_TYPE = "unsupported_grant_type";
        public static final String UNKNOWN_ERROR = "unknown_error";
    }
}
