/*
 * Carries the device's SIM and carrier data and the values gathered during registration, and turns
 * them into request bodies: a named request wraps the identity fields with a nested
 * CarrierInformation object. Token fields join the body only after a hello result has been
 * applied.
 */
package app.pritemex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.KeyPair;

import org.json.JSONException;
import org.json.JSONObject;

import app.pritemex.net.ServerClient;

public class RegistrationInfo {

  public String carrierName;

  public String isoCountryCode;

  public String mobileCountryCode;

  public String mobileNetworkCode;

  public int phoneType;

  public String subscriberIdentity;

  public String imsi;

  public String msisdn;

  public String password;

  public String signedCert;

  public String tokenA;
  public String tokenB;

  public KeyPair keyPair;

  /*
   * SIM carrier values.
   */
  @SuppressLint("HardwareIds")
  public RegistrationInfo loadSimInfo(TelephonyManager telephonyManager, boolean isBaseStation, Context context) {
    this.carrierName = telephonyManager.getSimOperatorName();
    this.isoCountryCode = telephonyManager.getSimCountryIso();
    // Operator, identity and phone fields are filled only when the SIM reports a non-empty
    // operator code; its first three characters become the country code and the rest the network
    // code, so "12345" gives "123" and "45".
    if (telephonyManager.getSimOperator() != null && telephonyManager.getSimOperator().length() != 0) {
      final String simOperator = telephonyManager.getSimOperator();
      this.mobileCountryCode = simOperator.substring(0, 3);
      this.mobileNetworkCode = simOperator.substring(3);
      this.phoneType = telephonyManager.getPhoneType();
      this.subscriberIdentity = ServerClient.getSubscriberIdentity();
      // IMSI and MSISDN are read only in base-station mode; from Android Q the imsi field holds
      // the secure Android ID instead.
      if (isBaseStation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          imsi = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        } else {
          this.imsi = telephonyManager.getSubscriberId();
        }
        this.msisdn = telephonyManager.getLine1Number();
      }
    }
    return this;
  }

  /**
   * Null fields are left out of the body, because org.json removes a key when it is put with null.
   */
  public final JSONObject requestJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("SubscriberIdentity", subscriberIdentity);
    json.put("IMSI", imsi);
    json.put("MSISDN", msisdn);
    json.put("IMEI", "UNKNOWN");
    json.put("MAC_Address", "UNKNOWN");

    // tokenA alone decides whether TK_B, sequence number 1 and ICCID are added.
    if (tokenA != null) {
      json.put("TK_A", tokenA);
      json.put("TK_B", tokenB);
      json.put("SequenceNumber", 1);
      json.put("ICCID", "UNKNOWN");
    }
    return json;
  }

  public final JSONObject carrierInfoJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("carrierName", carrierName);
    json.put("isoCountryCode", isoCountryCode);
    json.put("mobileCountryCode", mobileCountryCode);
    json.put("mobileNetworkCode", mobileNetworkCode);
    json.put("phoneType", phoneType);
    return json;
  }

  /**
   * Wrap in a named request.
   *
   * @param requestName the name of the request
   * @return the wrapped request
   */
  public final JSONObject wrapInRequest(String requestName) {
    // For example, wrapInRequest("RendezvousRequest") gives an object with one key,
    // RendezvousRequest, holding the identity fields plus CarrierInformation. On a JSONException
    // the returned object may be empty.
    JSONObject requestJson = new JSONObject();
    try {
      JSONObject carrierInfoJson = carrierInfoJson();
      JSONObject helloJson = requestJson();
      helloJson.put("CarrierInformation", carrierInfoJson);
      requestJson.put(requestName, helloJson);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return requestJson;
  }


  public void applyHelloResult(RegistrationResponse result) {
    tokenA = result.tokenA;
    tokenB = result.tokenB;
  }
}
