/*
 * Runs the CHello step: posts a CHelloRequest built from the RegistrationInfo, parses the
 * CHelloResponse, derives a password from the subscriber identity and token B, and stores the
 * tokens and password in the info. Results travel through the result field, which onPostExecute
 * hands to the listener; the value doInBackground returns is not used there.
 */
package app.pritemex;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import org.json.JSONException;
import org.json.JSONObject;

import app.pritemex.net.ServerClient;

public class HelloTask extends AsyncTask {

  public static final String TAG = HelloTask.class.getSimpleName();
  public final HelloListener listener;
  public final String baseUrl;
  public Context context;
  public RegistrationInfo info;
  /**
   * Written by doInBackground and handleHelloResponse on the worker thread, read by onPostExecute.
   */
  public RegistrationResponse result;

  /**
   * SMS Hello task initialization.
   *
   * @param listener listener
   * @param baseUrl  base URL
   */
  public HelloTask(HelloListener listener, String baseUrl) {
    this.listener = listener;
    this.baseUrl = baseUrl;
  }

  @Override
  public Object doInBackground(Object[] params) {
    info = ((RegistrationInfo[]) params)[0];
    
    String request = info.wrapInRequest("CHelloRequest").toString();
    // service 0: CHello
    URL helloUrl = ServerClient.buildUrl(0, info.subscriberIdentity, baseUrl);
    JSONObject jsonObj = null;
    int retryCount = 0;

    // An empty or null reply ends the loop at once with a failure result; only a non-empty reply
    // that cannot be parsed or has no CHelloResponse is retried, after 3 seconds, up to 27 times.
    while (retryCount < 27) {
      String jsonString = new ServerClient(context).post(helloUrl, request);

      if (jsonString == null || jsonString.isEmpty()) {
        this.result = new RegistrationResponse(false);
        result.message = "No Chello response";
        result.statusCode = 0;
        break;
      } else {
        try {
          jsonObj = new JSONObject(jsonString);
          if (handleHelloResponse(jsonObj)) {
            break;
          }
        } catch (JSONException e) {
          Log.w(TAG, "JSONException " + e.getMessage());
        }
        try {
          Thread.sleep(3000);
        } catch (InterruptedException e) {
          Log.w(TAG, "InterruptedException " + e.getMessage());
        }
      }
      retryCount++;
    }
    if (jsonObj != null) {
      // Handles the last parsed reply again, rebuilding result and the info's password and tokens;
      // the Boolean tells whether it held a CHelloResponse with a Status.
      return handleHelloResponse(jsonObj);
    } else {
      return false;
    }
  }

  /**
   * Returns true when the reply holds a CHelloResponse with a Status, whatever that status is;
   * false when either is missing or the password cannot be derived. optString yields an empty
   * string for absent tokens or fields.
   */
  public final boolean handleHelloResponse(JSONObject jsonObj) {
    if (jsonObj != null && jsonObj.has("CHelloResponse")) {
      try {
        JSONObject chelloResponse = jsonObj.getJSONObject("CHelloResponse");
        String status = chelloResponse.getString("Status");
        boolean isSuccess = status.equalsIgnoreCase("SUCCESS");
        result = new RegistrationResponse(isSuccess);
        if (isSuccess) {
          String tokenA = chelloResponse.optString("TK_A");
          String tokenB = chelloResponse.optString("TK_B");
          String password = hashWithKey(info.subscriberIdentity, tokenB);
          if (password == null) {
            return false;
          }
          info.password = password;
          String phoneNum = chelloResponse.optString("PSN");
          // The SMS text embeds token A in braces and is returned together with the PSN number
          // from the reply.
          String smsBody = "Do not modify contents of this message:{" + tokenA + "}";
          result.phoneNumber = phoneNum;
          result.smsBody = smsBody;
          result.tokenA = tokenA;
          result.tokenB = tokenB;
          // Stores the tokens in info so later bodies built by requestJson carry TK_A, TK_B and
          // the other token fields.
          info.applyHelloResult(result);
        } else if (chelloResponse.getString("Status").equalsIgnoreCase("Failure")) {
          result.setError(chelloResponse.optString("Reason"), chelloResponse.optString("StatusCode"));
          info.applyHelloResult(result);
        } else {
          result.setError(chelloResponse.optString("Reason"), chelloResponse.optString("StatusCode"));
          info.applyHelloResult(result);
        }
        return true;
      } catch (JSONException e) {
        // a malformed response counts as not handled
      }
    }

    return false;
  }

  /**
   * Returns the lowercase hex SHA-1, 40 characters, of the identity bytes each ORed with a key
   * byte while cycling through the key; null when either string is empty or the encoding or
   * algorithm is unavailable.
   */
  public final String hashWithKey(String subscriberIdentity, String key) {
    byte[] identity = null;
    byte[] keyBytes = null;
    byte[] hash = null;
    try {
      identity = subscriberIdentity.getBytes("UTF8");
      keyBytes = key.getBytes("UTF8");
      // A copy of the identity bytes, used only as a buffer of the same length that the loop
      // overwrites.
      hash = subscriberIdentity.getBytes("UTF8");
    } catch (UnsupportedEncodingException e) {
      Log.w(TAG, "UnsupportedEncodingException " + e.getMessage());
    }

    if (identity != null && identity.length > 0 && keyBytes != null && keyBytes.length > 0) {
      try {
        int pos = 0;
        for (int i = 0; i < identity.length; i++) {
          if (hash != null) {
            // The key index wraps: with a 3-byte key and a 5-byte identity it runs 0, 1, 2, 0, 1.
            // For identity bytes 0x41 and 0x42 with key byte 0x43, both results are 0x43.
            hash[i] = (byte) (identity[i] | keyBytes[pos]);
            pos++;
            if (pos >= keyBytes.length) {
              pos = 0;
            }
          }
        }
        final MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.reset();
        digest.update(hash);
        byte[] digestOfPassword = digest.digest();

        Formatter formatter = new Formatter();
        for (byte b : digestOfPassword) {
          formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
      } catch (NoSuchAlgorithmException e) {
        Log.w(TAG, "NoSuchAlgorithmException " + e.getMessage());
      }
    }
    return null;
  }

  @Override
  public void onPostExecute(Object o) {
    listener.onHelloResult(result);
  }

  public interface HelloListener {
    void onHelloResult(RegistrationResponse result);
  }

}
