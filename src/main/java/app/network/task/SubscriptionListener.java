/*
 * Handles the asynchronous reply to an SnmpPollTask GET and turns it into a boolean for that
 * task's onPostExecute. The result is true only when a reply arrived with error status 0 and its
 * variable bindings' text contains "Class:Streaming". The request is cancelled first, the result
 * handed over, then the sending session is closed.
 */
package app.network.task;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.Address;

import java.io.IOException;

public class SubscriptionListener implements ResponseListener {

   public final SnmpPollTask listener;

   public SubscriptionListener(final SnmpPollTask listener) {
      this.listener = listener;
   }

   @Override
   public <A extends Address> void onResponse(ResponseEvent<A> event) {
      Snmp session = (Snmp) event.getSource();
      // Cancels the request so the session stops waiting on it for this listener.
      session.cancel(event.getRequest(), this);
      PDU response = event.getResponse();
      if(response == null || response.getErrorStatus() != 0) {
         // no response or an error status
         this.listener.onPostExecute(false);
      } else if(response.getVariableBindings().toString().contains("Class:Streaming")) {
         this.listener.onPostExecute(true);
      } else {
         this.listener.onPostExecute(false);
      }
      // Each poll makes its own session; it is done once its one reply is handled.
      try {
         session.close();
      } catch(IOException e) {
         e.printStackTrace();
      }
   }

}
