/*
 * Reads the failed response's body as JSON and returns its error string when there is one. Any
 * failure while reading falls through to a message from the app's string resources, chosen by the
 * kind of failure.
 */
package no.almetia.friivii.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.R;
import retrofit.RetrofitError;
import retrofit.mime.TypedInput;

/**
 * Turns a failed request into a message for the user: the "error" text of the API's error body
 * ({"error": "..."}), else a readable fallback.
 */
public class ErrorResponseUtil {

    public static String getMessageFromErrorResponse(RetrofitError error) {
        try {
            // A failure with no response, such as a lost connection, has no body, so parsing is
            // skipped.
            TypedInput body = error.getResponse() != null ? error.getResponse().getBody() : null;
            if (body != null) {
                JsonElement json = JsonParser.parseReader(new InputStreamReader(body.in(), "UTF-8"));
                if (json.isJsonObject()) {
                    JsonObject jObj = json.getAsJsonObject();
                    // An absent or null error field falls through to the fallbacks below.
                    if (jObj.has("error") && !jObj.get("error").isJsonNull()) {
                        return jObj.get("error").getAsString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            return FriiViiApplication.getInstance().getString(R.string.error_no_connection);
        }
        return FriiViiApplication.getInstance().getString(R.string.error_general_message);
    }
}
