/*
 * Receives either the IOException from a failed response or the parsed JSON.
 */
package response;

import java.io.IOException;

import org.json.JSONObject;

public interface ResponseCallback {
   void onFailure(IOException exception);

   void onSuccess(JSONObject json);
}
