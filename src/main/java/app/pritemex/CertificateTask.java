/*
 * Obtains a signed client certificate in the background and stores it on the device.
 * doInBackground first posts a RendezvousRequest built from the RegistrationInfo passed to
 * execute, retrying up to 27 times and copying the returned MSISDN into it. Only after a
 * successful rendezvous does it generate a key pair, assemble a DER-encoded certificate signing
 * request by hand, sign it with SHA1withRSA and post it as a CSRRequest under the same retry
 * limit. onPostExecute runs on the UI thread: it writes the returned certificate and private key
 * to files, imports them into a keystore, saves registration preferences and notifies the
 * SmsRegistrationSender's listener, or shows errorMessage when no certificate arrived.
 */
package app.pritemex;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.solretra.gogosiplibrary.exceptions.GogoLibraryException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

import app.pritemex.net.KeyPairFactory;
import app.pritemex.net.ServerClient;
import app.sip.util.KeyFileManager;
import app.storage.FileUtils;

public class CertificateTask extends AsyncTask {

  public static final String TAG = CertificateTask.class.getSimpleName();

  public final CertificateListener listener;
  public final Context context;
  public final String baseUrl;
  /**
   * Holds the latest failure text from either request loop; onPostExecute shows it when no
   * certificate was obtained, and a successful CSR response resets it to empty.
   */
  public String errorMessage = "";

  /**
   * The RegistrationInfo given to execute; doInBackground fills msisdn, signedCert and keyPair
   * into it and returns it.
   */
  public RegistrationInfo info;

  public CertificateTask(CertificateListener listener, String baseUrl) {
    this.listener = listener;
    if (listener == null) {
      Log.e(TAG, "Listener is null");
    }
    this.baseUrl = baseUrl;
    // The listener must be an SmsRegistrationSender, because the context used for network calls is
    // read through this cast.
    this.context = ((SmsRegistrationSender) this.listener).context;
  }


  @Override
  public Object doInBackground(Object[] params) {
    // Only the first element is used, so execute must be called with a RegistrationInfo array.
    info = ((RegistrationInfo[]) params)[0];
    // service 1: rendezvous
    URL url = ServerClient.buildUrl(1, info.subscriberIdentity, baseUrl);
    JSONObject requestJson = info.wrapInRequest("RendezvousRequest");

    ServerClient client = new ServerClient(context);
    boolean rendezvousSuccess = false;
    // Up to 27 attempts. An empty or null reply sleeps 3 seconds before the next try, so empty
    // replies alone cost about 81 seconds; a non-empty reply without a SUCCESS RendezvousResponse,
    // or with unparsable JSON, is retried at once.
    for (int i = 0; i < 27; i++) { // Repeat for 27 times
      boolean success = true;
      String result = client.post(url, requestJson.toString());
      if (result != null && !result.isEmpty()) {
        JSONObject jsonObject;
        try {
          jsonObject = new JSONObject(result);
          JSONObject object = jsonObject.optJSONObject("RendezvousResponse");
          if (object != null) {
            // On SUCCESS the server's MSISDN replaces the one read from the SIM and is sent again
            // in the CSR request.
            if (object.optString("Status").equalsIgnoreCase("SUCCESS")) {
              info.msisdn = object.optString("MSISDN");
            } else {
              errorMessage = object.optString("StatusCode") + " " + object.optString("Reason");
              success = false;
            }
          } else {
            success = false;
          }
        } catch (JSONException e) {
          success = false;
          Log.e(TAG, "JSONException: " + e.getMessage());
          errorMessage = "JSONException";
        }
        // If the rendezvous is successful, Stop trying for rendezvous
        if (success) {
          rendezvousSuccess = true;
          break;
        }
      } else {
        rendezvousSuccess = false;
        errorMessage = "Rendezvous is empty";

        try {
          Thread.sleep(3000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }

    // Without a successful rendezvous no key pair or CSR is made, and info is returned with
    // signedCert not assigned here, which onPostExecute reports as an error.
    if(rendezvousSuccess) {
      // Create the key pair for the certificate request
      KeyPair keyPair = KeyPairFactory.generateKeyPair();
      PrivateKey privateKey = keyPair.getPrivate();
      PublicKey publicKey = keyPair.getPublic();

      //create csr request object
      String subscriberIdentity = info.subscriberIdentity;
      byte[] csrbuf = new byte[1500];
      byte[] name = new byte[100];
      /* DER encoding of OID 0.9.2342.19200300.100.1.1 (userId) */
      byte oid[]={ (byte)0x09, (byte)0x92, (byte)0x26, (byte)0x89, (byte)0x93, (byte)0xF2, (byte)0x2C, (byte)0x64, (byte)0x1, (byte)0x1};
      int i=0;
      int len;
      int namelen;

      /* Getting SubscriberIdentity */
      namelen = subscriberIdentity.length();
      // The name buffer holds 20 header bytes plus the identity, so 80 characters is the most the
      // 100-byte buffer can take.
      if( namelen > 80 ) {
        csrbuf = null;
      } else {

        //name buf
        {
          // Builds the subject name as nested SEQUENCE, SET and SEQUENCE headers, the OID, and a
          // string holding the identity; the three outer length bytes start as zero and are filled
          // in below.
          int namptr=0;
          name[namptr++] = (byte)(0x30);
          name[namptr++] = (byte)(0);        
          name[namptr++] = (byte)(0x31);
          name[namptr++] = (byte)(0);                
          name[namptr++] = (byte)(0x30);
          name[namptr++] = (byte)(0);                
          name[namptr++] = (byte)(0x06);
          name[namptr++] = (byte)(oid.length);                
          System.arraycopy(oid, 0, name, namptr, oid.length);
          namptr+=oid.length;

          name[namptr++] = (byte)(0x0C);
          name[namptr++] = (byte)subscriberIdentity.length();                
          System.arraycopy(subscriberIdentity.getBytes(), 0, name, namptr, subscriberIdentity.getBytes().length);
          namptr+= subscriberIdentity.getBytes().length;

          // Total name size is the identity length plus 20 header bytes; each length byte excludes
          // its own tag and length and every enclosing header. For a 10-character identity namelen
          // is 30 and the three lengths are 28, 26 and 24.
          namelen = subscriberIdentity.length() + 18 + 2;
          name[1] = (byte)(namelen - 2);
          name[3] = (byte)(namelen - 4);
          name[5] = (byte)(namelen - 6);
        }

        //Create csr buffer
        byte[] sb = publicKey.getEncoded();
        // Content length of the request info: name, the 3-byte version field, the encoded public
        // key and the 2-byte empty attributes field. With namelen 30 and a 162-byte key, len is
        // 197.
        len = namelen + 3+publicKey.getEncoded().length +2;
        i=0;
        csrbuf[i++] = (byte)(0x30);
        // Short-form length below 127, 0x81 plus one byte below 256, otherwise 0x82 plus two
        // bytes; len 197 takes the 0x81 form, giving a 3-byte header.
        if( len < 127 ) {
          csrbuf[i++] = (byte)(len);
        } else if( len < 256 ) {
          csrbuf[i++] = (byte)(0x81);
          csrbuf[i++] = (byte)(len);
        } else {
          csrbuf[i++] = (byte)(0x82);
          csrbuf[i++] = (byte)(len / 256);
          csrbuf[i++] = (byte)(len % 256);
        }

        csrbuf[i++] = (byte)'\002';
        csrbuf[i++] = (byte)'\001';
        csrbuf[i++] = (byte)'\000';

        byte[] attributes = new byte[100];

        boolean signaturesuccess = true;
        System.arraycopy(name, 0, csrbuf, i, namelen);
        i += namelen;

        System.arraycopy(sb, 0, csrbuf, i, publicKey.getEncoded().length); //encoded public key
        i += publicKey.getEncoded().length;

        attributes[0] =(byte)0xA0;
        attributes[1] =(byte)0x0; 

        System.arraycopy(attributes, 0, csrbuf, i, 2); 
        i += 2;

        // csrlen is now the full size of the request info including its own header, 3 + 197 = 200
        // bytes in the example, and exactly these bytes are signed.
        int csrlen = i;

        //Calculate digital signature
        try {
          sb = new byte[csrlen];
          System.arraycopy(csrbuf, 0, sb, 0, csrlen); 

          Signature sig = Signature.getInstance("SHA1withRSA");
          sig.initSign(privateKey);
          sig.update(sb);
          sb = sig.sign();

          // After signing, csrlen becomes the content length of the outer SEQUENCE: request info,
          // the 15-byte algorithm identifier and a 132-byte signature field of 4 header bytes plus
          // 128 signature bytes. The example gives 200 + 15 + 132 = 347.
          csrlen += 15;    // SHA1withRSA Ref tag len
          csrlen += 128+4; // Sign Len    
        } catch (Exception ex) {
          signaturesuccess = false;
          ex.printStackTrace();
        }

        // A signing failure leaves csrbuf null instead of an assembled request.
        if(!signaturesuccess) {
          csrbuf = null;
          Log.e("CSR", "Problem with digital signature");
        } else {
          // lenfields counts the outer tag byte plus its length bytes; len takes the unchanged
          // request info size. For csrlen 347 that is 1 + 3 = 4, so b is 200 + 4 + 15 + 132 = 351
          // bytes.
          int lenfields = 0;

          /* CSR Len + Type */
          len = i; 
          lenfields ++; 

          if( csrlen < 127 ) {
            lenfields +=1;
          } else if( csrlen < 256 ) {
            lenfields +=2;
          } else {
            lenfields +=3;
          }

          byte[] b = new byte[len+lenfields + 15 + 128+4]; 
          b[0] = (byte)(0x30);
          if(csrlen < 127) {
            i = 1;
            b[i++] = (byte)(csrlen);
          } else if(csrlen < 256) {
            i = 1;
            b[i++] = (byte)(0x81);
            b[i++] = (byte)(csrlen);
          } else {
            i = 1;
            b[i++] = (byte)(0x82);
            b[i++] = (byte)(csrlen / 256);
            b[i++] = (byte)(csrlen % 256);
          }

          /*Add csr */
          System.arraycopy(csrbuf, 0, b, i, len);
          i += len;
          int signatureStart=i;        

          // 15 bytes, matching the 15 added to csrlen above.
          byte[] signatureAlgorithm = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7, 0x0d, 0x01, 0x01, 0x05, 0x05, 0x00 };                
          System.arraycopy(signatureAlgorithm, 0, b, i, signatureAlgorithm.length);
          i += signatureAlgorithm.length;

          // Only the first 132 bytes are copied: a 4-byte header announcing 129 content bytes with
          // a leading zero byte, then the signature. Copying exactly 128 signature bytes assumes
          // the signature size of a 1024-bit RSA key.
          byte[] sign = new byte[133];
          // i is reused as a loop counter; the signature position comes from signatureStart, so
          // the write offset is no longer needed.
          for(i=0; i<128; i++) {
            sign[i] = 0;
          }
          sign[0] = (byte)(0x03);
          sign[1] = (byte)(0x81);
          sign[2] = (byte)(0x81);
          sign[3] = (byte)(0x00);
          System.arraycopy( sb, 0, sign, 4, 128);        
          System.arraycopy( sign, 0, b, signatureStart+signatureAlgorithm.length, 132);
          csrbuf = b;
        }
      }

      String csrString = Base64.encodeToString(csrbuf, Base64.NO_WRAP);
      // This JSON must be passed in the next request
      JSONObject csrRequest = new JSONObject();
      // Unlike the rendezvous body, this request carries no carrier information or tokens, only
      // identity fields and the CSR.
      JSONObject requestCsrJson = new JSONObject();
      try {
        csrRequest.put("SubscriberIdentity", info.subscriberIdentity);
        csrRequest.put("IMSI", info.imsi);
        csrRequest.put("MSISDN", info.msisdn);
        csrRequest.put("IMEI", "UNKNOWN");
        csrRequest.put("CSR", csrString);
        requestCsrJson.put("CSRRequest", csrRequest);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      client = new ServerClient(context);
      // service 2: certificate signing request
      url = ServerClient.buildUrl(2, info.subscriberIdentity, baseUrl);
      // Up to 27 attempts, sleeping 3 seconds after each unsuccessful one. A Status of FAILURE
      // stops at once; any other non-SUCCESS status, a missing CSRResponse or Status, malformed
      // JSON or an empty reply is retried.
      for (int attempt = 0; attempt < 27; attempt++) {
        boolean success = true;
        String result = client.post(url, requestCsrJson.toString());
        if (result != null && !result.isEmpty()) {
          JSONObject jsonObject;
          try {
            jsonObject = new JSONObject(result);
            if(jsonObject.has("CSRResponse")){

              JSONObject csrResponse = jsonObject.getJSONObject("CSRResponse");

              String status = csrResponse.getString("Status");
              if (status.equalsIgnoreCase("SUCCESS")) {
                info.signedCert = csrResponse.optString("SignedCert");
                // The key pair is kept together with the signed certificate, since onPostExecute
                // reads the private key from it whenever signedCert is set.
                info.keyPair = keyPair;
                success = true;
                errorMessage = "";
              } else {
                success = false;
                errorMessage = csrResponse.optString("StatusCode") + " " + csrResponse.optString("Reason");
                // A FAILURE status ends the attempts
                if (status.equalsIgnoreCase("FAILURE")) {
                  break;
                }
              }

            } else {
              success = false;
            }
          } catch (JSONException e) {
            success = false;
            e.printStackTrace();
          }
          // If success, no need to attempt anymore
          if (success)
            break;
        } else {
          success = false;
        }
        try {
          Thread.sleep(3000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }

    return info;
  }
  
  /**
   * Runs on the UI thread. Each storage step throws GogoLibraryException on failure, so
   * preferences and onFinished are reached only when every step succeeded.
   */
  @Override
  public void onPostExecute(Object o) {
    RegistrationInfo info = (RegistrationInfo) o;
    SmsRegistrationSender sender = (SmsRegistrationSender) this.listener;
    if (info.signedCert != null) {
      PrivateKey privateKey = info.keyPair.getPrivate();
      String signedCert = info.signedCert;
      byte[] encodedKey = privateKey.getEncoded();
      // Both files must exist before the keystore import below, which reads the key and
      // certificate back from these paths.
      FileUtils.writeFile("cert.der", Base64.decode(signedCert, Base64.DEFAULT), sender.context);
      FileUtils.writeFile("privatekey.der", encodedKey, sender.context);
      String filesDir = sender.context.getFilesDir().toString();
      KeyFileManager keyFileManager = new KeyFileManager(filesDir + "/gogoKeyStore", "abcde");
      if (keyFileManager.filePath == null || keyFileManager.password == null) {
        throw new GogoLibraryException("File path or password needs to be set before creating the keystore");
      }
      try {
        // Creates an empty keystore file at the manager's path, replacing any earlier one, because
        // loadKeyStore below needs the file to exist.
        KeyStore newStore = KeyStore.getInstance(KeyStore.getDefaultType());
        newStore.load(null);
        FileOutputStream stream = new FileOutputStream(keyFileManager.filePath);
        newStore.store(stream, keyFileManager.password.toCharArray());
        stream.close();
      } catch (Exception e) {
        e.printStackTrace();
        throw new GogoLibraryException("Failed to create a new keystore due to exception:" + e);
      }
      String privateKeyPath = filesDir + "/" + "privatekey.der";
      String certPath = filesDir + "/" + "cert.der";
      KeyStore store;
      try {
        store = keyFileManager.loadKeyStore();
      } catch (Exception e) {
        e.printStackTrace();
        throw new GogoLibraryException("Failed to load the keystore.  Did you create one before calling this method?");
      }
      try {
        PrivateKey storedKey = keyFileManager.loadPrivateKey(privateKeyPath);
        FileInputStream stream = new FileInputStream(certPath);
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(stream);
        stream.close();
        // Stored under alias gogo as a key entry whose chain holds only the returned certificate;
        // the entry has its own protection password, separate from the keystore's.
        store.setEntry("gogo", new KeyStore.PrivateKeyEntry(storedKey, new Certificate[]{certificate}),
                new KeyStore.PasswordProtection("password".toCharArray()));
        keyFileManager.saveKeyStore(store);
      } catch (Exception e) {
        e.printStackTrace();
        throw new GogoLibraryException("Failed to store private key and certificate due to exception:" + e);
      }
      // These values come from the sender's carrierInfo, not from the info returned by
      // doInBackground.
      sender.preferences.put("gdid", sender.carrierInfo.subscriberIdentity);
      String msisdn = sender.carrierInfo.msisdn;
      if (msisdn != null && !msisdn.isEmpty()) {
        sender.preferences.put("msisdn", sender.carrierInfo.msisdn);
      }
      sender.preferences.put("password", sender.carrierInfo.password);
      sender.preferences.put("reg", true);
      sender.listener.onFinished();
    } else {
      // Shows the last failure recorded by whichever loop ran, for example "Rendezvous is empty"
      // when every rendezvous reply was empty.
      sender.listener.showError(errorMessage);
    }
  }

  public interface CertificateListener {
  }
}
