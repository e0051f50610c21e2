package app.network.task;

import android.os.AsyncTask;

import app.bearer.BroadbandController;

import f.c.j;
import f.c.o;
import f.c.q;
import f.c.x.r;
import f.c.x.u;
import f.c.x.x;
import f.c.y.k;
import f.c.y.v;

import java.io.IOException;

/**
 * Polls the aircraft address over SNMP v2c and feeds the answer into BroadbandController's stream
 * state machine.
 */
public class SnmpPollTask extends AsyncTask<String, Void, Boolean> {

   public static final String tag = SnmpPollTask.class.getSimpleName();

   public interface PollListener {
   }

   public PollListener listener;

   public o session;

   public SnmpPollTask(PollListener listener) {
      this.listener = listener;
   }

   @Override
   public void onPostExecute(final Boolean broadbandAllowed) {
      // doInBackground always returns null, so a call from AsyncTask does nothing; the real result
      // comes from SubscriptionListener calling this method directly.
      if(broadbandAllowed != null) {
         boolean allowed = broadbandAllowed.booleanValue();
         BroadbandController controller = (BroadbandController) this.listener;
         controller.broadbandAllowed = allowed;
         // With stream state "1", allowed requests the change again with the current active flag;
         // disallowed while active re-polls after 1, otherwise the stream is reset.
         if(controller.streamState.equals("1")) {
            if(allowed) {
               controller.changeStream(controller.streamActive);
            } else if(controller.streamActive) {
               controller.pollAfter(1);
            } else {
               controller.resetStream();
            }
         } else if(controller.streamState.equals("0")) {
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
      // params are address then delay; a non-numeric delay throws NumberFormatException before any
      // request is made.
      int delay = Integer.parseInt(params[1]);
      // SNMP agent port 161 over UDP.
      f.c.y.b_2 aircraftAddr = f.c.y.f_2.b("udp:" + address + "/161");

      try {
         q tm = new f.c.z.a_2();
         this.session = new o(tm);
         f.c.x.q transport = new x(u.h(), new k(f.c.w.d_2.b()), 0);
         r.a().a.put(new f.c.y.g(transport.getID()), transport);
         tm.a();
      } catch(IOException e) {
         e.printStackTrace();
      }

      // Create target
      f.c.a_2 target = new f.c.e_2();
      target.h = new k("public");
      target.b = aircraftAddr;
      target.d = 2;
      // Waits 1500 ms for a reply with no retries.
      target.e = 1500L;
      target.c_4 = 0;

      // Create PDU for V2
      j snmpQuery = new j();
      v var = new v(new f.c.y.j("1.3.6.1.4.1.13712.781.2.2.5.1.8.2"));
      snmpQuery.b.add(var);
      snmpQuery.f_3 = -96;

      final SubscriptionListener subListener = new SubscriptionListener(this);

      // Only delays of 1 to 19 seconds are applied; anything else sends immediately.
      if(delay > 0 && delay < 20) {
         try {
            Thread.sleep(delay * 1000);
         } catch(InterruptedException ie) {
            ie.printStackTrace();
         }
      }

      try {
         //Send with the asynchronous listener
         o snmp = this.session;
         if(!snmpQuery.n()) {
            snmp.a(snmpQuery, target, null, null);
         } else {
            if(snmp.d == null) {
               snmp.a();
            }
            o.c_2 request = snmp.new a_2(subListener, null, snmpQuery, target, null);
            snmp.a(request.f_3, target, null, request);
         }
      } catch(IOException e) {
         e.printStackTrace();
      }

      return null;
   }
}
