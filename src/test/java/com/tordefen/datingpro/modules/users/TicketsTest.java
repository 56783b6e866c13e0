/*
 * Sends messages to support through the ticket form and checks what the fake server keeps for user
 * 1, the account that signs in. form logs in, opens the ticket list, taps write and follows to the
 * send form. send fills in the message and taps send, and each test then waits for the outcome
 * itself.
 */
package com.tordefen.datingpro.modules.users;

import android.app.Activity;
import android.widget.EditText;

import com.tordefen.datingpro.AppHarness;
import com.tordefen.datingpro.R;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TicketsTest extends AppHarness {

    /** The message form, opened from the support screen. */
    private static Activity form() {
        login("anna@example.com", "anna-secret");
        TicketsActivity tickets = launch(TicketsActivity.class);
        tickets.findViewById(R.id.write_ticket).performClick();
        Activity form = follow(tickets);
        assertTrue(form instanceof SendTicketActivity);
        return form;
    }

    private static void send(Activity form, String message) {
        ((EditText) form.findViewById(R.id.message)).setText(message);
        form.findViewById(R.id.send_ticket_button).performClick();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void messageToSupportIsSentAndKept() {
        Activity form = form();
        send(form, "My photo upload fails");
        // A sent message finishes the form, which returns to the ticket list showing the
        // confirmation text.
        await(form::isFinishing);
        Activity tickets = follow(form);
        assertTrue(tickets instanceof TicketsActivity);
        await(() -> texts(tickets).contains("Your message has been sent."));

        // The server keeps tickets as a list of maps under the user's "tickets" key, and exactly
        // one entry holding the sent text is expected.
        List<Map<String, Object>> kept = (List<Map<String, Object>>) server.data.user(1).get("tickets");
        assertEquals(1, kept.size());
        assertEquals("My photo upload fails", kept.get(0).get("message"));
    }

    @Test
    public void emptyOrBlankMessageShowsTheErrorAndIsNotKept() {
        Activity form = form();
        send(form, "");
        await(() -> texts(form).contains("Please enter a message."));

        // A blank message passes the form and is refused by the server.
        send(form, "   ");
        await(() -> texts(form).contains("The message is empty"));
        // A refused message leaves the form open, and the server creates no "tickets" entry for
        // the user.
        assertFalse(form.isFinishing());
        assertNull(server.data.user(1).get("tickets"));
    }
}
