/*
 * Runs SmsSendTask directly on the test thread against a SipService built by Robolectric and
 * inspects the parts that the service records as sent. Each test rebuilds the body from the parts
 * addressed to the first recipient and expects the original text. send also asserts that every
 * recorded part, for any recipient, is under 140 UTF-8 bytes.
 */
package app.network.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solretra.gogosiplibrary.service.SipService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import app.sip.model.MailboxInfo;

/** How a text is cut into SIP messages of under 140 bytes, one per part and recipient. */
@RunWith(RobolectricTestRunner.class)
public class SmsSplitTest {

    /** A screen that sends texts, as MessageThreadActivity is. */
    public static class Sender extends Activity implements SmsSendTask.SmsCallback {
        static SipService service;

        @Override
        public SipService getSipService() {
            return service;
        }

        @Override
        public void showResult(String result) {
        }
    }

    private SipService service;

    @Before
    public void sipService() {
        service = Robolectric.buildService(SipService.class).create().get();
        // The handler is bound to the main looper, so messages it posts run on Robolectric's main
        // thread.
        service.handler = service.new MessageHandler(android.os.Looper.getMainLooper());
        Sender.service = service;
    }

    private String send(String body, String... recipients) {
        SmsSendTask task = new SmsSendTask(recipients, Robolectric.buildActivity(Sender.class).get());
        task.doInBackground(body);
        StringBuilder joined = new StringBuilder();
        for (MailboxInfo part : service.sentMessages) {
            assertTrue(part.body.getBytes(StandardCharsets.UTF_8).length < 140);
            if (part.uri.equals(recipients[0])) {
                joined.append(part.body);
            }
        }
        return joined.toString();
    }

    private static String repeat(String text, int times) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < times; i++) {
            out.append(text);
        }
        return out.toString();
    }

    @Test
    public void longTextIsCutAtSpacesForEveryRecipient() {
        String body = repeat("cleared for takeoff ", 20).trim();
        assertEquals(body, send(body, "5550142", "5550199"));
        // The trimmed body is 20 × 20 − 1 = 399 characters, which needs three parts, and each part
        // is sent to both recipients, giving six.
        assertEquals(2 * 3, service.sentMessages.size());
    }

    @Test
    public void longWordAfterASpaceIsCutInsideTheWord() {
        String body = "Code: " + repeat("x", 200);
        assertEquals(body, send(body, "5550142"));
        // Three parts means "Code:" goes alone and the 200 x's are split in two, since a single
        // part of 200 bytes would reach the 140-byte limit.
        assertEquals(3, service.sentMessages.size());
    }

    @Test
    public void multiByteCharactersAreNotCutApart() {
        String body = repeat("é", 100);
        // Each é takes two UTF-8 bytes, 200 in all; the rebuilt text matches only if no part
        // boundary falls between the two bytes of one character.
        assertEquals(body, send(body, "5550142"));
    }
}
