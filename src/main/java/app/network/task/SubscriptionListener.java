package app.network.task;

import f.c.j;
import f.c.o;

/**
 * Completion callback for the SNMP request sent by SnmpPollTask; it reports true only for a
 * non-error reply whose variable text contains "Class:Streaming".
 */
public class SubscriptionListener implements f.c.u.d_2 {

   public final SnmpPollTask listener;

   public SubscriptionListener(final SnmpPollTask listener) {
      this.listener = listener;
   }

   @Override
   public void a(f.c.u.c_2 event) {
      ((o) event.getSource()).a(event.b, this);
      j response = event.c;
      // A missing reply or a nonzero error status counts as not allowed.
      if(response == null || response.c_4.e != 0) {
         // no response or an error status
         this.listener.onPostExecute(false);
      } else if(response.b.toString().contains("Class:Streaming")) {
         this.listener.onPostExecute(true);
      } else {
         this.listener.onPostExecute(false);
      }
   }

}
