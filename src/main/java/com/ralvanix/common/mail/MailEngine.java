/*
 * Sends one plain-text message over SMTP for a MailSource. sendMail opens a socket to the source's
 * host and port, then sends EHLO, MAIL FROM, one RCPT TO per to and cc address, DATA with headers
 * and body, and QUIT. It reads each reply through getResponse before sending the next command.
 * Progress, reply lines and failures go back to the source through status, trace and error. The
 * reader, writer and last reply are fields shared by sendMail and getResponse, so getResponse
 * needs sendMail's socket setup to run first.
 */
package com.ralvanix.common.mail;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class MailEngine
{
  protected MailSource source;

  protected Socket sock = null;
  protected BufferedReader in = null;
  protected BufferedWriter out = null;
  protected String line = null;
  /**
   * Three-digit code from the first line of the latest reply, which sendMail checks after each
   * command.
   */
  protected String code = null;

  private static final String CRLF = "\r\n";
  private static final String MIMEVER = "MIME-Version: 1.0" + CRLF;
  private static final String CONTENTTYPE = "Content-Type: text/plain; charset=us-ascii" + CRLF + CRLF;
  private static final String MSGEND = CRLF + "." + CRLF;

  public MailEngine(MailSource source)
  {
    this.source = source;
  }

  public boolean sendMail()
  {
    String localhost = "127.0.0.1";
    boolean rc = false;

    try
    {
      try
      {
        // toString gives "hostname/address", so only the address after the slash is used for EHLO;
        // if the lookup fails, the loopback default stays.
        localhost = InetAddress.getLocalHost().toString();
        int x;
        if ((x = localhost.indexOf('/')) > -1) localhost = localhost.substring(x + 1);
      }
      catch (Exception e)
      {
      }

      //open socket
      source.status("Contacting " + source.host() + "...");
      sock = new Socket(source.host(), source.hostport());
      InputStreamReader inStrRdr = new InputStreamReader(sock.getInputStream());
      in = new BufferedReader(inStrRdr);
      PrintWriter outPtrWtr = new PrintWriter(sock.getOutputStream());
      out = new BufferedWriter(outPtrWtr);

      source.status("Connected to SMTP socket on " + source.host() + ".");

      //read off socket header
      getResponse();

      //send message
      out.write("EHLO " + localhost + CRLF);
      getResponse();
      out.write("MAIL FROM:<" + oneLine(source.from()) + ">" + CRLF);
      getResponse();
      // A rejected sender only adds a status note; the session goes on.
      if (!code.startsWith("250")) source.status("Sender " + source.from() + " wasn't accepted!");

      String[] dest;
      // Set once any to or cc address gets 250, so one accepted recipient out of several is enough
      // to continue.
      boolean flag = false;
      dest = source.to();
      for (int i = 0, len = dest.length; i < len; i++)
      {
        out.write("RCPT TO:<" + oneLine(dest[i]) + ">" + CRLF);
        getResponse();
        if (code.startsWith("250"))
          flag = true;
        else
          source.status("Recipient (to) " + dest[i] + " wasn't accepted!");
      }

      dest = source.cc();
      for (int i = 0, len = dest.length; i < len; i++)
      {
        out.write("RCPT TO:<" + oneLine(dest[i]) + ">" + CRLF);
        getResponse();
        if (code.startsWith("250"))
          flag = true;
        else
          source.status("Recipient (cc) " + dest[i] + " wasn't accepted!");
      }
      if (!flag) throw new Exception("No valid recipient was provided!");

      out.write("DATA" + CRLF);
      getResponse();
      if (!code.startsWith("354")) throw new Exception("Delivery error - DATA wasn't accepted!");

      out.write(MIMEVER);

      // Headers list every to and cc address, including any the server rejected at RCPT TO.
      dest = source.to();
      for (int i = 0; i < dest.length; i++)
          out.write("To: Receiver <" + dest[i] + ">" + CRLF);
      dest = source.cc();
      for (int i = 0; i < dest.length; i++)
          out.write("CC: Receiver <" + dest[i] + ">" + CRLF);
      // Adds the header name unless the subject already carries it, so "Hello" and "Subject:
      // Hello" both give one Subject line.
      if (!source.subject().startsWith("Subject: ")) out.write("Subject: ");
      out.write(oneLine(source.subject()) + CRLF);
      // CONTENTTYPE ends with an empty line, which separates the headers from the body the source
      // writes next.
      out.write(CONTENTTYPE);
      source.data(out);
      out.write(MSGEND);
      out.flush();

      getResponse();
      if (!code.startsWith("250")) throw new Exception("Delivery error - the message wasn't accepted!");

      out.write("QUIT" + CRLF);
      out.flush();
      getResponse();

      source.status("Mail completed!");
      // True only after the QUIT reply has been read; any exception before this point leaves it
      // false.
      rc = true;

      in.close();
      inStrRdr.close();
      out.close();
      outPtrWtr.close();
    }
    catch (Exception e)
    {
      // The thrown recipient and delivery errors also end here, so callers only see false and must
      // read details from the source.
      source.error("SendMail failure: " + e.getMessage());
    }
    finally
    {
      close();
    }

    return rc;
  }

  /**
   * Flushes first so the server gets pending commands before this blocks on its reply.
   * Continuation lines have a hyphen after the code: for "250-SIZE" then "250 HELP", the loop
   * reads until the line without the hyphen and returns 250 from the first line.
   */
  protected String getResponse() throws Exception
  {
    out.flush();
    line = in.readLine();
    source.trace(line);
    code = line.substring(0, 3);

    while (line.startsWith("-", 3))
    {
      line = in.readLine();
      source.trace(line);
    }

    return code;
  }

  /**
   * Rejects CR or LF so a value cannot end the current command or header line and start another.
   */
  protected String oneLine(String value) throws Exception
  {
    if (value.indexOf('\r') > -1 || value.indexOf('\n') > -1)
      throw new Exception("Line break in a mail address or subject!");
    return value;
  }

  /**
   * Runs after every attempt from sendMail's finally block; a failure here is reported, not
   * thrown.
   */
  protected void close()
  {
    try
    {
      sock.close();
    }
    catch (Exception e)
    {
      source.error("Socket close error: " + e.getMessage());
    }
  }

}
