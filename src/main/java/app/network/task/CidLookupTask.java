package app.network.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CidLookupTask extends AsyncTask<Void, Void, Integer> {

   public static final String tag = CidLookupTask.class.getSimpleName();

   public interface CidCallback {
      void onCidResult(int cid);
   }

   /**
    * Receives the result in onPostExecute on the UI thread; it must be non-null by then.
    */
   public CidCallback listener;

   public String host;

   public CidLookupTask(CidCallback listener, String host) {
      this.listener = listener;
      this.host = host;
   }

   @Override
   public Integer doInBackground(Void... params) {

      HttpURLConnection urlConnection = null;
      String response = null;
      try {
         URL url = new URL("http://" + this.host);
         urlConnection = (HttpURLConnection) url.openConnection();
         urlConnection.setRequestMethod("GET");
         // Only reading is bounded, at 10 seconds; no connect timeout is set.
         urlConnection.setReadTimeout(10000);

         InputStreamReader byteStream = new InputStreamReader(urlConnection.getInputStream());
         BufferedReader reader = new BufferedReader(byteStream);

         StringBuilder sb = new StringBuilder();

         String line;
         // readLine strips line endings, so each line gets "\n" back; the pattern's "." does not
         // match newlines, so a link broken across lines is never matched.
         while((line = reader.readLine()) != null) {
            sb.append(line + "\n");
         }
         response = sb.toString();
      } catch(MalformedURLException e) {
         Log.w(tag, "MalformedUrlException: " + e.getMessage());
      } catch(SocketTimeoutException e) {
         Log.w(tag, "SocketTimeoutError " + e.getMessage());
      } catch(IOException e) {
         Log.w(tag, "IOError " + e.getMessage());
      } catch(Exception e) {
         Log.e(tag, "Error getting CID");
      } finally {
         // Runs on success and on every caught failure; the connection is null only when the URL
         // or openConnection failed.
         if(urlConnection != null) {
            urlConnection.disconnect();
         }
      }

      int cid = -1;
      if (response != null) {
         try {
            // Group 1 would hold the value after "cid=" up to "&" or a quote, but only the whole
            // match from group() is used below, and the cid is cut out of it by hand.
            String linkPattern = "<A.+?HREF=\"(?:[^\"]+cid=)([^&\"]+)(?:.*)(Start|Stop) Streaming 32</A>";
            Pattern pattern = Pattern.compile(linkPattern);
            Matcher matcher = pattern.matcher(response);
            // Each match overwrites cid, so the last link whose value parses wins; a value that
            // does not parse keeps the earlier cid, or -1.
            while (matcher.find()) {
               String linkText = matcher.group();
               int cidIndex = linkText.indexOf("cid=");
               String substring = linkText.substring(cidIndex);
               // Cuts at the closing quote: from `...cid=42&amp;x=1" ...` this gives
               // "cid=42&amp;x=1".
               int endIndex = substring.indexOf("\"");
               String trimmed = substring.substring(0, endIndex);
               // Then drops any "&amp;..." tail, leaving "cid=42", and the text after "=" yields
               // 42.
               int ampIndex = trimmed.indexOf("&amp;");
               if (ampIndex > 0) {
                  trimmed = trimmed.substring(0, ampIndex);
               }
               int startIndex = trimmed.indexOf("=");
               String cidValue = trimmed.substring(startIndex + 1);
               try {
                  cid = Integer.parseInt(cidValue);
               } catch (Exception e) {
                  e.getMessage();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return cid;
   }

   @Override
   public void onPostExecute(Integer cid) {
      listener.onCidResult(cid);
   }

}
