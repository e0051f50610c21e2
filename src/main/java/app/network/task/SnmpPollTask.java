/*
 * Runs one SNMP v1 GET of a single OID against UDP port 161 of the address in params[0], after an
 * optional wait in seconds from params[1]. doInBackground returns null on every path, so the
 * framework's own onPostExecute call does nothing. The answer arrives through
 * SubscriptionListener, which calls onPostExecute with true or false from the SNMP response
 * callback. onPostExecute then stores the flag in the BroadbandController listener and chooses the
 * next step from its streamMode and streamActive.
 */
package app.network.task;

import android.os.AsyncTask;

import app.bearer.BroadbandController;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.IOException;

/**
 * Polls the aircraft address over SNMP v1 and feeds the answer into BroadbandController's stream
 * state machine.
 */
public class SnmpPollTask extends AsyncTask<String, Void, Boolean> {

   public static final String tag = SnmpPollTask.class.getSimpleName();

   public interface PollListener {
   }

   public PollListener listener;

   /**
    * Made fresh in each doInBackground and closed by SubscriptionListener once its reply is
    * handled.
    */
   public Snmp session;

   public SnmpPollTask(PollListener listener) {
      this.listener = listener;
   }

   @Override
   public void onPostExecute(final Boolean broadbandAllowed) {
      // Null, from the framework's call after doInBackground, is ignored; only the listener's
      // calls carry a result.
      if(broadbandAllowed != null) {
         boolean allowed = broadbandAllowed.booleanValue();
         BroadbandController controller = (BroadbandController) this.listener;
         controller.broadbandAllowed = allowed;
         // Mode "1": allowed re-issues changeStream with the current streamActive; not allowed
         // while active polls again after 1; not allowed while inactive resets.
         if(controller.streamMode.equals("1")) {
            if(allowed) {
               controller.changeStream(controller.streamActive);
            } else if(controller.streamActive) {
               controller.pollAfter(1);
            } else {
               controller.resetStream();
            }
         } else if(controller.streamMode.equals("0")) {
            if(allowed) {
               if(controller.streamActive) {
                  controller.pollAfter(10);
               } else {
                  controller.resetStream();
               }
            } else {
               controller.changeStream(true);
            }
         }
      }
   }

   @Override
   public Boolean doInBackground(String... params) {

      String address = params[0];
      // A non-numeric params[1] throws NumberFormatException, which is not caught here.
      int delay = Integer.parseInt(params[1]);
      Address aircraftAddr = GenericAddress.parse("udp:" + address + "/161");

      try {
         TransportMapping tm = new DefaultUdpTransportMapping();
         this.session = new Snmp(tm);
         // Each poll builds a USM with a new local engine id and registers it in the shared
         // SecurityModels instance.
         SecurityModel usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
         SecurityModels.getInstance().addSecurityModel(usm);
         // The transport must be listening before send, or the reply could not be received.
         tm.listen();
      } catch(IOException e) {
         e.printStackTrace();
         // No session to send with.
         return null;
      }

      // Create target
      CommunityTarget<Address> target = new CommunityTarget<>();
      target.setCommunity(new OctetString("public"));
      target.setAddress(aircraftAddr);
      // Waits 1500 ms for each of three tries.
      target.setRetries(2);
      target.setTimeout(1500L);
      target.setVersion(SnmpConstants.version1);

      // Create the GET PDU
      PDU snmpQuery = new PDU();
      VariableBinding var = new VariableBinding(new OID("1.3.6.1.4.1.13712.781.2.2.5.1.8.2"));
      snmpQuery.add(var);
      snmpQuery.setType(PDU.GET);

      // The listener holds this task so it can deliver the reply through onPostExecute.
      final SubscriptionListener subListener = new SubscriptionListener(this);

      // Only waits of 1 to 19 seconds are applied; 0, negative or 20 and above send at once.
      if(delay > 0 && delay < 20) {
         try {
            Thread.sleep(delay * 1000);
         } catch(InterruptedException ie) {
            ie.printStackTrace();
         }
      }

      try {
         //Send with the asynchronous listener
         this.session.send(snmpQuery, target, null, subListener);
      } catch(IOException e) {
         e.printStackTrace();
      }

      return null;
   }
}
