/*
 * After a 500 ms pause, fetches a fixed status-tray web service and treats the reply as pending
 * when it parses as a JSON object with a "Response" key. On the UI thread the flag is stored in
 * the SipManager singleton, and a pending result makes SipManager release its services. Any
 * network or parse failure yields false.
 */
package app.network.task;

import android.os.AsyncTask;
import android.util.Log;

import app.bearer.SipManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusTrayTask extends AsyncTask<Void, Void, Boolean> {

   public static final String tag = StatusTrayTask.class.getSimpleName();

   @Override
   public Boolean doInBackground(Void... params) {

      /*  brief pause before requesting the status tray  */
      try{
         Thread.sleep(500);
      }catch(Exception e){
         Log.e(tag, e.getMessage());
      }

      String statusUrl = "http://status.provider.example/abp/ws/absServices/statusTray";
      HttpURLConnection urlConnection = null;
      String response = null;
      try {
         URL url = new URL(statusUrl);
         urlConnection = (HttpURLConnection) url.openConnection();
         urlConnection.setRequestMethod("GET");
         // Only reading is bounded, at 5 seconds; no connect timeout is set.
         urlConnection.setReadTimeout(5000);

         InputStreamReader istream = new InputStreamReader(urlConnection.getInputStream());
         BufferedReader reader = new BufferedReader(istream);

         StringBuilder sb = new StringBuilder();
         String line;

         while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
         }
         response = sb.toString();
         istream.close();
         reader.close();

      } catch (MalformedURLException e) {
         Log.e(tag, "MalformedUrlException: " + e.getMessage());
      } catch (SocketTimeoutException e) {

      } catch (IOException e) {

      } catch (Exception e) {
         Log.e(tag, "Error getting Status Tray");
      } finally {
         if (urlConnection != null) {
            urlConnection.disconnect();
         }
      }
      // response is still null after any exception, including the timeouts and I/O errors caught
      // silently above, so pending stays false.
      boolean pending = false;
      if (response != null) {
         try {
            JSONObject json = new JSONObject(response);

            // Only the key's presence matters, not its value; a body that is not a JSON object
            // throws JSONException and leaves false.
            if (json.has("Response")){
               pending = true;
            }
         } catch (JSONException e) {
         }
      }
      return pending;
   }

   @Override
   public void onPostExecute(Boolean pending) {
      SipManager sipManager = SipManager.instance;
      // SipManager.instance must already exist; the flag is stored before services are released.
      sipManager.pendingFlag = pending;
      if (sipManager.pendingFlag) {
         sipManager.releaseServices();
      }
   }
}
