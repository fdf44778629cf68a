/*
 * Builds the request URL for an endpoint from session settings: the base URL, then the endpoint,
 * then a query holding the encoded API user and session id, plus the user id and event channel
 * when they are set.
 */
package ru.cydatia.sdk;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.jetbrains.annotations.Contract;

class UrlBuilder {
    @NonNull
    @Contract("_ -> new")
    public static URL buildUrl(String endpoint) throws MalformedURLException, UnsupportedEncodingException {
        String url = SessionConfig.getConfigValue(ConfigurationKey.SERVER_BASE_URL);
        // URLEncoder applies form encoding, so "a b" becomes "a+b" and "&" becomes "%26", keeping
        // values from splitting the query.
        String encodedApiUserName = URLEncoder.encode(SessionConfig.getApiUser(), "UTF-8");
        String encodedTid = URLEncoder.encode(SessionConfig.getSessionId(), "UTF-8");
        String userId = SessionConfig.getUserId();

        // The same session id is sent twice, as tid and as sessionId.
        String params = "apiUserName=" + encodedApiUserName + "&tid=" + encodedTid + "&sessionId=" + encodedTid;
        if (userId != null) {
            params += "&userId=" + URLEncoder.encode(userId, "UTF-8");
        }
        EventChannel eventChannel = SessionConfig.getEventId();
        if (eventChannel != null) {
            String encodedEventChannel = URLEncoder.encode(eventChannel.getValue(), "UTF-8");
            params += "&eventChannel=" + encodedEventChannel;
        }

        // Plain concatenation inserts no separator, so any slash between base and endpoint must
        // already be in one of them; an invalid result throws MalformedURLException.
        return new URL(url + endpoint + "?" + params);
    }
}
