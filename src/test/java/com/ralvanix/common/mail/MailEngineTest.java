/*
 * Checks MailEngine's SMTP exchange against a small SMTP peer that runs on a loopback socket in a
 * background thread. The peer answers 550 to refused recipients, 354 to DATA and 250 to any other
 * command. After the closing dot it answers 250, or 554 when the subject was Rejected. The send
 * helper builds a MailSourceImpl, mails it through MailEngine and asserts the expected result,
 * showing getError when that fails.
 */
package com.ralvanix.common.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class MailEngineTest {

    /**
     * Sends to the given recipients through an SMTP peer on this machine that refuses "refused@..." addresses
     * and a message with the subject "Rejected".
     */
    private static MailSourceImpl send(String to, String subject, boolean sent) throws Exception {
        // Port 0 with a backlog of 1, bound to loopback only, for the single connection the engine
        // opens.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The peer runs in its own thread because sendMail blocks until the replies arrive.
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                     Writer out = new OutputStreamWriter(s.getOutputStream())) {
                    out.write("220 peer\r\n");
                    out.flush();
                    // The data flag is true while message lines are read, when the peer stays
                    // silent.
                    boolean data = false, rejected = false;
                    String line;
                    while ((line = in.readLine()) != null && !line.equals("QUIT")) {
                        // Flags the message once one of its lines is exactly 'Subject: Rejected'.
                        rejected |= data && line.equals("Subject: Rejected");
                        // In data mode only '.' gets a reply; any other line yields null and no
                        // answer.
                        String reply = data ? (line.equals(".") ? (rejected ? "554 rejected" : "250 queued") : null)
                                : line.startsWith("RCPT TO:<refused") ? "550 no such user"
                                : line.equals("DATA") ? "354 go ahead" : "250 ok";
                        // The peer enters data mode after 354 and stays there while lines go
                        // unanswered, and the reply to '.' ends it.
                        data = reply == null || reply.startsWith("354");
                        if (reply != null) {
                            out.write(reply + "\r\n");
                            out.flush();
                        }
                    }
                    // Not flushed here; closing the writer flushes it, and an error from a client
                    // that has already closed is caught below.
                    out.write("221 bye\r\n");
                } catch (Exception e) {
                    // the client closed the connection
                }
            });
            peer.start();
            MailSourceImpl source = new MailSourceImpl("localhost", server.getLocalPort());
            source.setMailTO(to);
            source.setMailFrom("jane@example.com");
            source.setMailSubject(subject);
            source.setMailMessage("Body");
            // The sent argument is sendMail's expected result, and getError explains a mismatch.
            assertTrue(new MailEngine(source).sendMail() == sent, source.getError());
            // Waits up to five seconds for the peer to finish before the server socket closes.
            peer.join(5000);
            return source;
        }
    }

    @Test
    void refusedRecipientIsReportedAndOthersStillGetTheMail() throws Exception {
        // One refused recipient is reported in the status, and the send still succeeds for the
        // other.
        MailSourceImpl source = send("refused@example.com,bob@example.com", "Hello", true);
        assertTrue(source.getStatus().contains("Recipient (to) refused@example.com wasn't accepted!"));

        // With every recipient refused, the send fails and never reports completion.
        source = send("refused@example.com", "Hello", false);
        assertTrue(source.getError().contains("No valid recipient was provided!"));
        assertFalse(source.getStatus().contains("Mail completed!"));
    }

    @Test
    void rejectedMessageAndLineBreakInSubjectFailTheSend() throws Exception {
        // A 554 reply after the data makes the send fail.
        assertTrue(send("bob@example.com", "Rejected", false).getError().contains("the message wasn't accepted!"));
        // A CRLF in the subject, which would add a Bcc header, must fail the send.
        assertTrue(send("bob@example.com", "Hello\r\nBcc: eve@example.com", false).getError()
                .contains("Line break in a mail address or subject!"));
    }

    @Test
    void bodyLinesEndInCrlf() throws Exception {
        // No connection is made, because data only writes the body, so the port is never used.
        MailSourceImpl source = new MailSourceImpl("localhost", 25);
        source.setMailMessage("one\ntwo");
        StringWriter written = new StringWriter();
        BufferedWriter out = new BufferedWriter(written);
        source.data(out);
        out.flush();
        // A bare \n becomes CRLF, and a final CRLF is added after the last line.
        assertEquals("one\r\ntwo\r\n", written.toString());
    }
}
