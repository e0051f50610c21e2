/*
 * Posts a form-encoded cid and pdpOP pair to /index.lua on the host and reports whether the reply
 * was HTTP 200. onPostExecute casts the listener to BroadbandController and stores the outcome in
 * streamActive. Success schedules pollAfter(1); failure calls resetStream and logs the
 * controller's lastRequestTime. Caught network errors count as failure.
 */
package app.network.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import app.bearer.BroadbandController;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class StreamRequestTask extends AsyncTask<String, Void, Boolean> {

   public interface StreamCallback {

   }

   /**
    * Starts false, set true only on a 200 reply, and is the value returned.
    */
   public boolean success = false;

   public StreamCallback listener;

   public String host;

   public StreamRequestTask(StreamCallback listener, String host) {
      this.listener = listener;
      this.host = host;
   }

   /*
    * Posts the pdpOP (params[0]) and cid (params[1]) values to /index.lua on the host.
    */
   @Override
   public Boolean doInBackground(String... params) {

      try {
         URL url = new URL("http://" + this.host + "/index.lua");
         final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
         conn.setDoInput(true);
         conn.setDoOutput(true);
         conn.setRequestMethod("POST");
         // Only connecting is bounded, at 2 seconds; no read timeout is set for the response.
         conn.setConnectTimeout(2000);

         Uri.Builder builder = new Uri.Builder();
         // Expects at least two arguments: params[0] is pdpOP and params[1] is cid. Fewer throw
         // ArrayIndexOutOfBoundsException, which is not caught.
         builder.appendQueryParameter("cid", params[1]);
         builder.appendQueryParameter("pdpOP", params[0]);
         // Gives the percent-encoded form body, e.g. cid "42" and pdpOP "1" become
         // "cid=42&pdpOP=1".
         String query = builder.build().getEncodedQuery();

         // Written with the platform default charset; no Content-Type header is set here.
         OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
         os.write(query);
         os.flush();
         os.close();

         int responseCode = conn.getResponseCode();
         conn.disconnect();
         // Any other code, a redirect included, leaves success false.
         if (responseCode == HttpURLConnection.HTTP_OK) {
            this.success = true;
         }

      } catch (UnsupportedEncodingException e) {
         // do nothing
      } catch (MalformedURLException e) {
         Log.w("StreamAsyncTask", "MalformedURLException " + e.getMessage());
      } catch (IOException e) {
         Log.w("StreamAsyncTask", "getNewUrlConnection: IOException " + e.getMessage());
      }

      return this.success;
   }

   @Override
   public void onPostExecute(Boolean success) {
      // Never null, since doInBackground returns the boolean field.
      boolean succeeded = success.booleanValue();
      BroadbandController controller = (BroadbandController) listener;
      controller.streamActive = succeeded;
      if (succeeded) {
         controller.pollAfter(1);
      } else {
         controller.resetStream();
         Log.w("AviatorManager", "Request to change stream failed at " + controller.lastRequestTime);
      }
   }
}
