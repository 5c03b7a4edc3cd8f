/*
 * Deploys src/main/webapp in an embedded Jetty on a free port and posts urlencoded forms to
 * MailServlet, while GreenMail takes SMTP on port 2525. It then checks redirects, delivered mails,
 * stored files and error pages. Each helper post sends the example form page as Referer, since a
 * request without one is refused. The form fields drive the servlet: MTfile names the template and
 * success_page the redirect, required lists name|label pairs, to and cc name recipients, store and
 * store_file ask for a copy on disk, and editerr_page and genlerr_page name error pages.
 */
package com.ralvanix.ars.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** MailServlet as web.xml deploys it from src/main/webapp, with infrastructure.xml's mail port served by GreenMail. */
class MailServletTest {
    /**
     * As a JUnit extension it gives each test an empty mailbox, so received-message counts start
     * at zero.
     */
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(2525, "localhost", "smtp"));

    static Server jetty;
    static String app;
    static final String TEMPLATE = "src/main/webapp/WEB-INF/mail/example.txt";

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, and app is built from the bound port after
        // start.
        jetty = new Server(0);
        WebAppContext context = new WebAppContext("src/main/webapp", "/app");
        // Parent-first loading makes classes on the test classpath win over any copies inside the
        // webapp.
        context.setParentLoaderPriority(true);
        jetty.setHandler(context);
        jetty.start();
        app = "http://localhost:" + jetty.getURI().getPort() + "/app";
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
    }

    /** Posts the form from the example form page, as a browser would; pairs of name and value. */
    static HttpResponse<String> post(String path, String... fields) throws Exception {
        // Builds name=value&name=value with only the values encoded, so names must already be
        // URL-safe.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        // Page names in the form are resolved against this Referer's folder, as the Location check
        // below shows.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(app + path))
                .header("Referer", app + "/example/mailform.html")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void formIsMailedToEveryRecipientAndRedirected() throws Exception {
        // The path info after /MailServlet selects the template URI, and required marks the field
        // name with the label Your name.
        HttpResponse<String> res = post("/MailServlet/example", "MTfile", TEMPLATE, "success_page", "thanks.html",
                "required", "name|Your name", "to", "alice@localhost,bob@localhost", "cc", "carol@localhost",
                "from", "jane@example.com", "name", "Jane", "message", "Hello there.");
        // Success is a 302 redirect to success_page, resolved next to the Referer as
        // app/example/thanks.html.
        assertEquals(302, res.statusCode());
        assertEquals(app + "/example/thanks.html", res.headers().firstValue("Location").get());
        MimeMessage[] mails = smtp.getReceivedMessages();
        // GreenMail keeps one copy per accepted recipient: alice and bob in to, and carol in cc.
        assertEquals(3, mails.length);
        // The subject comes from the template, expanded with the name field.
        assertEquals("Message from Jane", mails[0].getSubject());
        String text = GreenMailUtil.getBody(mails[0]);
        assertTrue(text.contains("Name: Jane") && text.contains("Hello there."), text);
        // The body may keep neither a '#' nor a '${', so every template marker must have been
        // replaced.
        assertFalse(text.contains("#") || text.contains("${"), text);
    }

    @Test
    void missingRequiredFieldsAreListedOnTheEditErrorPage() throws Exception {
        // The from field is missing and is reported as 'Your e-mail address' even though required
        // does not list it, while message is listed but missing.
        String page = post("/MailServlet/example", "MTfile", TEMPLATE, "success_page", "thanks.html",
                "required", "name|Your name,message|Your <i>message</i>", "to", "alice@localhost", "name", "Jane").body();
        assertTrue(page.contains("Please complete the form"), page);
        // Labels are HTML-escaped on the page, and the missing fields are listed in this order,
        // separated by <BR>.
        assertTrue(page.contains("'Your e-mail address' was not provided.<BR>'Your &lt;i&gt;message&lt;/i&gt;' was not provided."), page);
        // A required entry without its '|label' part is rejected as malformed.
        assertTrue(post("/MailServlet/example", "success_page", "thanks.html", "required", "name").body()
                .contains("Required field manager value name is malformed."));
    }

    @Test
    void messageIsStoredOnlyInsideTheStoreFolder() throws Exception {
        // Stored files go under mailstore in the working directory, which must exist, since list()
        // returns null otherwise.
        File store = new File("mailstore");
        String[] before = store.list();
        post("/MailServlet/example", "MTfile", TEMPLATE, "success_page", "thanks.html", "to", "alice@localhost",
                "from", "jane@example.com", "name", "Jane", "message", "Kept", "store", "yes", "store_file", "servlettest");
        File[] stored = store.listFiles((dir, name) -> name.startsWith("servlettest"));
        assertEquals(1, stored.length);
        String text = Files.readString(stored[0].toPath());
        // Deleted before the assertion, so a failing check leaves no file behind.
        stored[0].delete();
        // The stored copy holds headers as well as the body, with the recipient shown as Receiver
        // <address>.
        assertTrue(text.contains("To: Receiver <alice@localhost>") && text.contains("Kept"), text);

        // A store_file that climbs out with '..' must get an error page instead of a file.
        String page = post("/MailServlet/example", "MTfile", TEMPLATE, "success_page", "thanks.html",
                "to", "alice@localhost", "from", "jane@example.com", "store", "yes", "store_file", "../servlettest").body();
        assertTrue(page.contains("store_file parameter is not a valid file name"), page);
        // An unchanged count shows that no new file appeared in mailstore.
        assertEquals(before.length, store.list().length);
    }

    @Test
    void failuresServeTheGeneralErrorPage() throws Exception {
        // Shared fields without MTfile; each case below appends the field it varies.
        String[] form = {"success_page", "thanks.html", "to", "alice@localhost", "from", "jane@example.com"};
        // A template that does not exist gets the general error page naming it.
        assertTrue(post("/MailServlet/example", with(form, "MTfile", "missing.txt")).body()
                .contains("<p>Error processing mail template: missing.txt!</p>"));
        // A template path that leaves the webapp through '..' gets the same message as a missing
        // one.
        assertTrue(post("/MailServlet/example", with(form, "MTfile", "../pom.xml")).body()
                .contains("<p>Error processing mail template: ../pom.xml!</p>"));
        // Posting to /MailServlet with no path info fails before anything is mailed.
        assertTrue(post("/MailServlet", with(form, "MTfile", TEMPLATE)).body()
                .contains("<p>Template URI not specified on POST ACTION!</p>"));
        assertTrue(post("/MailServlet/example", with(form, "MTfile", TEMPLATE, "to", "bob@example.com")).body()
                .contains("<p>Recipient not allowed: bob@example.com</p>"));
        // Sent directly instead of through post, so it carries no Referer header and no fields at
        // all.
        assertTrue(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(app + "/MailServlet/example"))
                .POST(HttpRequest.BodyPublishers.ofString("")).build(), HttpResponse.BodyHandlers.ofString()).body()
                .contains("<p>The request has no Referer header!</p>"));
        // None of the failing posts delivered any mail.
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    void formsOwnErrorPagesAreServed() throws Exception {
        // editerr_page swaps in the form's own page for missing fields, resolved next to the
        // Referer.
        String page = post("/MailServlet/example", "MTfile", TEMPLATE, "success_page", "thanks.html",
                "editerr_page", "formerror.html", "to", "alice@localhost").body();
        assertTrue(page.contains("Your message was not sent") && page.contains("'Your e-mail address'"), page);
        // An editerr_page that climbs out with '..' falls back to the built-in page and must not
        // show web.xml.
        page = post("/MailServlet/example", "MTfile", TEMPLATE, "success_page", "thanks.html",
                "editerr_page", "../WEB-INF/web.xml", "to", "alice@localhost").body();
        assertTrue(page.contains("Please complete the form") && !page.contains("web-app"), page);
        // genlerr_page serves a general failure, here a missing template, on the form's own page.
        page = post("/MailServlet/example", "MTfile", "missing.txt", "success_page", "thanks.html",
                "genlerr_page", "formerror.html", "from", "jane@example.com").body();
        assertTrue(page.contains("Your message was not sent") && page.contains("missing.txt"), page);
    }

    @Test
    void getIsRefused() throws Exception {
        // The servlet accepts only POST, so a GET gets 405.
        assertEquals(405, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(app + "/MailServlet/example"))
                .build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    /**
     * Returns form followed by more, so later pairs may repeat names used earlier.
     */
    static String[] with(String[] form, String... more) {
        String[] all = java.util.Arrays.copyOf(form, form.length + more.length);
        System.arraycopy(more, 0, all, form.length, more.length);
        return all;
    }
}
