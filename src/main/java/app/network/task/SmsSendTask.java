/*
 * Splits an outgoing text into parts under a UTF-8 byte limit, builds one MailboxInfo per part for
 * each non-empty recipient, and posts each to the SipService's handler as a Message with what 11
 * and "to" and "body" extras. The activity passed to the constructor must implement SmsCallback;
 * the service is taken from it at construction time. Sent mailboxes are also appended to the
 * service's sentMessages list. On the UI thread every built message is saved through
 * ConversationStore and the returned conversation id is reported through showResult.
 */
package app.network.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import app.data.ConversationStore;
import app.sip.model.MailboxInfo;

import com.solretra.gogosiplibrary.service.SipService;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsSendTask extends AsyncTask<String, Void, Map<String, List<MailboxInfo>>> {

   public static final String tag = SmsSendTask.class.getSimpleName();

   public interface SmsCallback {
      SipService getSipService();

      void showResult(String result);
   }

   public SmsCallback listener;

   public SipService service;

   /**
    * Every MailboxInfo built, in part-then-recipient order; onPostExecute saves this list.
    */
   public List<MailboxInfo> messages = new ArrayList<MailboxInfo>();

   public String[] recipients;

   public SmsSendTask(String[] recipients, Activity activity) {
      this.listener = (SmsCallback) activity;
      this.service = this.listener.getSipService();
      this.recipients = recipients;
   }

   /**
    * Decodes bytes [0, last) as UTF-8; last is exclusive, so the byte at last begins the next
    * part.
    */
   public final String utf8Prefix(byte[] bytes, int last) {
      byte[] copyB = Arrays.copyOfRange(bytes, 0, last);
      return new String(copyB, Charset.forName("UTF-8"));
   }

   @Override
   public Map<String, List<MailboxInfo>> doInBackground(String... params) {
      String body = params[0];

      ArrayList<String> parts = new ArrayList<>();

      int maxBytes = 136; // highest byte index tried when splitting inside a word

      byte[] fullBodyB = body.getBytes(Charset.forName("UTF-8"));
      byte[] remaining = fullBodyB;
      // Runs while the remaining text is 140 bytes (maxBytes + 4) or more; anything shorter
      // becomes the last part after the loop.
      while (remaining.length >= maxBytes + 4 && remaining.length > 0) {
         String part = null;
         // fromIndex is a character index while the limit is in bytes, so the head's byte length
         // is checked again below. Example: 200 ASCII characters with a space at 120 give a
         // 120-byte head, and body continues from that space.
         int lastSpace = body.lastIndexOf(" ", maxBytes + 4);
         // A space at the start cannot split: the head would be empty and the body would not shrink.
         if (lastSpace > 0) {
            String head = body.substring(0, lastSpace);
            byte[] partB = head.getBytes(Charset.forName("UTF-8"));
            if (partB.length < maxBytes + 4) {
               // The split space stays at the front of body; the lastSpace > 0 check stops it from
               // being picked on the next pass.
               body = body.substring(lastSpace);
               remaining = body.getBytes(Charset.forName("UTF-8"));
               part = head;
               parts.add(part);
            }
         }
         if (part == null) {

            // Walks back from byte 136 to the first byte that starts a character, either an ASCII
            // byte or a multi-byte lead byte; continuation bytes (10xxxxxx) pass none of the
            // tests, so a cut never lands inside a character. Example: if a 3-byte character
            // starts at 135, byte 136 is skipped and the part is bytes 0 to 134.
            for (int i = maxBytes; i > 0; i--) { //4 byte utf-8 characters take up 4 bytes, 3 bytes: 3 bytes, 2 bytes: 2bytes
               if ((remaining[i] & 0xF0) == 0xF0) { //byte of 4 byte character
                  part = utf8Prefix(remaining, i);
               } else if ((remaining[i] & 0xE0) == 0xE0) { //byte of 3 byte character
                  part = utf8Prefix(remaining, i);
               } else if ((remaining[i] & 0xC0) == 0xC0) { //byte of 2 byte character
                  part = utf8Prefix(remaining, i);
               } else if ((remaining[i] & 0x80) == 0) { //single byte character
                  part = utf8Prefix(remaining, i);
               }
               if (part != null) {
                  remaining = Arrays.copyOfRange(remaining, i, remaining.length);
                  parts.add(part);
                  // Trims body by the part's character count so the string stays in step with the
                  // byte array.
                  body = body.substring(part.length());
                  break;
               }
            }
         }
      }
      // Adds the remaining text, which is also the only part when the text was under 140 bytes
      // from the start.
      if (remaining.length > 0) {
         parts.add(body);
      }

      Map<String, List<MailboxInfo>> messagesByContact = new HashMap<>();

      for (String part : parts) {
         for (String contact : this.recipients) {
            // Empty recipient strings are skipped and get no messages.
            if (contact.length() > 0) {
               long timestamp = System.currentTimeMillis();
               MailboxInfo mailbox = new MailboxInfo(null, contact, part, timestamp, 2);
               this.messages.add(mailbox);
               List<MailboxInfo> contactMessages = messagesByContact.get(mailbox.getNumber());
               if (contactMessages == null) {
                  contactMessages = new ArrayList<>();
               }
               contactMessages.add(mailbox);
               messagesByContact.put(mailbox.getNumber(), contactMessages);
            }
         }
      }

      // Each recipient's mailboxes are sent in part order and its entry is removed, so the
      // returned map keeps only entries whose number matches no recipient string.
      for (String contact : this.recipients) {
         List<MailboxInfo> mailboxes = messagesByContact.get(contact);
         if (mailboxes != null && !mailboxes.isEmpty()) {
            for (MailboxInfo mailbox : mailboxes) {
               Bundle bundle = new Bundle();
               bundle.putString("to", mailbox.uri);
               bundle.putString("body", mailbox.body);
               Message message = Message.obtain();
               message.what = 11;
               message.setData(bundle);
               service.handler.sendMessage(message);
               // The service's list is created on first use.
               if (service.sentMessages == null) {
                  service.sentMessages = new ArrayList<>();
               }
               service.sentMessages.add(mailbox);
            }
         }
         messagesByContact.remove(contact);
      }

      return messagesByContact;
   }

   @Override
   public void onPostExecute(Map<String, List<MailboxInfo>> failedMessages) {

      ConversationStore conversationStore = ConversationStore.getInstance();
      // String.valueOf turns a null id into the text "null" rather than throwing.
      String convId = conversationStore.saveMessages(this.messages, true);
      String result = String.valueOf(convId);
      this.listener.showResult(result);
   }
}
