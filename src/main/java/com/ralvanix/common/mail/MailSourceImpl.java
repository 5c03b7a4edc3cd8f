/*
 * Holds one message's recipients, sender, subject and body, set through setters, and gives them to
 * MailEngine through the MailSource methods along with the SMTP host and port. Status, trace and
 * error messages from the engine build up in three buffers, which callers read back as text after
 * a send. storeMessage writes the same headers and body to a weekly file instead of sending them.
 */
package com.ralvanix.common.mail;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

public class MailSourceImpl implements MailSource
{
 //Properties to set
  // lists of recipient email addresses

  protected String[] cc_list = new String[]{};
  /**
   * Empty by default, so the engine's loops run zero times when no list was set.
   */
  protected String[] to_list = new String[]{};

  /**
   * StringTokenizer skips empty tokens but keeps spaces: "a@x, b@y,," gives "a@x" and " b@y". A
   * null argument leaves the earlier list in place.
   */
  public void setMailCC(String cc)
  {
    if (cc == null) return; // no recipient
    try
    {
    StringTokenizer st = new StringTokenizer(cc, ",");
    Vector v = new Vector();
    while (st.hasMoreTokens()) v.addElement(st.nextToken());
    cc_list = new String[v.size()];
    v.copyInto(cc_list);
    }
    catch (Exception e){}
  }
  //comma-separated recipients
  public void setMailTO(String to)
  {
    // Same comma parsing as setMailCC; it replaces any earlier to list unless the argument is
    // null.
    if (to == null) return; // no recipient
    try
    {
    StringTokenizer st = new StringTokenizer(to, ",");
    Vector v = new Vector();
    while (st.hasMoreTokens()) v.addElement(st.nextToken());
    to_list = new String[v.size()];
    v.copyInto(to_list);
    }
    catch (Exception e){}
  }

  //single sender
  protected String from = null;
  public void setMailFrom(String from)
  {
    this.from = from;
  }
  //single subject
  protected String subject = null;
  public void setMailSubject(String subject)
  {
    this.subject = subject;
  }
  //single message.
  protected String message = null;
  public void setMailMessage(String message)
  {
    this.message = message;
  }



  protected String host = null;
  protected int hostport = 25;
  /**
   * Each buffer's text starts with its title; status and trace put a newline before every message,
   * and error puts a semicolon after each one.
   */
  protected StringBuffer statusbuf = new StringBuffer("MailEngine Status Messages:");
        protected StringBuffer tracebuf = new StringBuffer("MailEngine Trace Messages:");
        protected StringBuffer errorbuf = new StringBuffer();

  public MailSourceImpl(String host, int hostport)
  {
    this.host = host;
    this.hostport=hostport;
  }

        public String getStatus(){
                return statusbuf.toString();
        }

        public String getTrace(){
                return tracebuf.toString();
        }
  public String getError(){
                return errorbuf.toString();
        }


  public String[] cc()
  {
    return cc_list;
  }

  public String[] to()
  {
    return to_list;
  }

  public String from()
  {
    return from;
  }

  public String subject()
  {
    return subject;
  }

  /**
   * readLine accepts LF, CR or CRLF endings, and each line is rewritten ending in CRLF. A line
   * starting with a dot gets a second dot, so ".end" goes out as "..end" and no body line can end
   * the DATA section early.
   */
  public void data(BufferedWriter out)
  {
    try
    {
    BufferedReader din = new BufferedReader(
            new InputStreamReader(
              new ByteArrayInputStream (message.getBytes())));
    String txt;
    while ((txt = din.readLine()) != null)
    {
      if (txt.startsWith(".")) txt = "." + txt; // dot-stuff, so no line ends the mail
      out.write(txt + "\r\n");
    }
    }
    catch (Exception e){}
  }


  public void storeMessage(String fileName, String filePath) throws Exception
        {
         /*
          * Appends the message to the file fileName + year + week + ".mail"
          * located in filePath
          */
          Calendar calendar = new GregorianCalendar();
          int currWeek = calendar.get(calendar.WEEK_OF_YEAR);
          // getWeekYear is the year the week belongs to, which can differ from the calendar year
          // near a year's start or end, so year and week describe the same week.
          int year = calendar.getWeekYear();
          PrintWriter toFile = null;
          FileWriter resultsFile = null;
          if((fileName == null)||(fileName.length()<1))
                throw new Exception("store_file parameter missing from form");
          if((filePath == null)||(filePath.length()<1))
                throw new Exception("storeFilePath parameter missing from servlet properties file");
          File baseDir = new File(filePath).getCanonicalFile();
          // The name joins fileName, the week-based year and the unpadded week number: "log" in
          // week 7 gives log, the year digits, 7, then ".mail".
          File targetFile = new File(filePath + System.getProperty("file.separator") +
                                                fileName + year +currWeek + ".mail").getCanonicalFile();
          File targetParent = targetFile.getParentFile();
          // Both paths are canonical, so "..", "." and symbolic links are resolved before
          // comparing; the file must sit directly in filePath, so a fileName such as "../x" or
          // "sub/x" is rejected.
          if ((targetParent == null) || !targetParent.equals(baseDir))
                throw new Exception("store_file parameter is not a valid file name");
          try
          {
            // Append mode: each call adds a record to that week's file and creates the file if
            // needed.
            resultsFile = new FileWriter(targetFile, true);
            toFile = new PrintWriter(resultsFile);
            // Marker line that separates records within one weekly file.
            toFile.println("?*?*New Message*?*?");
            //read and format the header part of the mail and write to file
            String item[];
            item = to();
            for (int i = 0, len = item.length; i < len; i++)
            {
                toFile.println("To: Receiver <" + item[i] + ">");
            }
            item = cc();
            for (int i = 0, len = item.length; i < len; i++)
            {
              toFile.println("CC: Receiver <" + item[i] + ">");
            }
            if (!subject().startsWith("Subject: ")) toFile.print("Subject: ");
            toFile.println(subject());
            //read the the content of the mail and write to file
            BufferedReader din = new BufferedReader(
                         new InputStreamReader(
                         new ByteArrayInputStream (message.getBytes())));
            String txt;
            while ((txt = din.readLine()) != null)
            {
              // Only a line made of a single dot is doubled; unlike data, other lines starting
              // with a dot are kept as they are.
              if (txt.equals(".")) txt = ".."; // avoid . on a line by itself
              toFile.println(txt);
            }
         }
         catch(Exception e)
         {
           // The writer is closed before rethrowing; the cause's type and message survive only as
           // text in the new exception's message.
           if (toFile != null) toFile.close();
           throw new Exception(e.toString());
         }
        try
        {
          toFile.flush();
          resultsFile.close(); // close the file
        }
        catch(Exception e1)
        {
         throw new Exception(e1.toString());
        }
    }

  public String host()
  {
    return host;
  }

  public int hostport()
  {
    return hostport;
  }

  public void status(String msg)
  {
    statusbuf.append("\n"+msg);
  }

  public void trace(String msg)
  {
    tracebuf.append("\n"+msg);
  }

  public void error(String msg)
  {
    errorbuf.append(msg+";");
  }

}
