package com.ralvanix.ars.mail;

import com.ralvanix.common.mail.MailEngine;
import com.ralvanix.common.mail.MailSourceImpl;
import com.ralvanix.common.util.Template;
import com.fs.is.configuration.ConfigurationFactory;
import com.fs.is.configuration.XMLConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * This servlet is intended for use only with mail forms that
 * use required fields and may move the message to persistent storage.
 * Attempts to access this servlet via GET are rejected as being illegal.
 * 
 * Usage:
 * 
 * <form method="POST" action="LGPS/BINMailServlet">
 * <input name="MTfile" type="hidden" value="webapd/database/mailtemplates/networks/*.txt">
 * <input name="success_page" type="hidden" value="completed.html">
 * <input name="editerr_page" type="hidden" value="erroredit.html">
 * <input name="genlerr_page" type="hidden" value="erroroccurred.html">
 * <input name="store" type="hidden" value="yes|no">
 * <input name="store_file" type="hidden" value="{file path}">
 * <input name="required" type="hidden" value="{field name}|{display name}[,][, ..] ">
 * <input name="to" type="hidden" value="{mail address}">
 * <input name="cc" type="hidden" value="{mail address}">
 * .
 * . *fields*
 * .
 * </form>
 * 
 * The template file (MTfile) contains the mail message body.  A line
 * starting with "Subject:" sets the subject, lines starting with "#"
 * are skipped, and the tokens in the subject and body are replaced
 * with the request fields of the same name.
 *
 */

public final class MailServlet extends HttpServlet {

    private String m_mailhost;
    private int m_mailport;
    private String m_genlerror;
    private String m_editerror;
    private String m_defsubject;
    private String m_always_required;
    private boolean m_verbose;
    private boolean m_trace;
    private String m_storeFilePath;
    private String m_allowed_recipients;

    private static final String  CRLF = "\r\n";
    private static final String  TO = "to";
    private static final String  CC = "cc";
    private static final String  FROM = "from";
    private static final String  UNKNOWN_SENDER = "unknown";
    private static final String  REQUIRED = "required";
    private static final String  ERROR_TOKEN = "errors";
    private static final String  PAGE_OK = "success_page";
    private static final String  PAGE_ERROR = "editerr_page";
    private static final String  PAGE_FAILURE = "genlerr_page";
    private static final String  MESSAGE_STAMP = "\r\n";
    
    /** Inner class
     *
     */
    class FieldEditException extends Exception {
        protected String fieldId = null;
        protected String fieldName = null;
        protected FieldEditException next = null;
        
        public String getFieldId() {
            return fieldId;
        }
        
        public String getFieldName() {
            return fieldName;
        }
        
        public FieldEditException getNextException() {
            return next;
        }
        
        public synchronized void setNextException(FieldEditException ex) {
            FieldEditException theEnd = this;
            
            // find the end...
            while (theEnd.next != null) {
                theEnd = theEnd.next;
            }
            
            theEnd.next = ex;
        }
        
        public FieldEditException(String fieldId, String fieldName) {
            super("'" + fieldName + "' was not provided.");
            
            this.fieldId = fieldId;
            this.fieldName = fieldName;
        }
        
        public FieldEditException(String fieldId) {
            super("'" + fieldId + "' was not provided.");
            
            this.fieldId = fieldId;
            this.fieldName = fieldId;
        }
    }
    
    
    /** Mail/redirect handling for the posted form.
     *
     * This method is used to process requests from clients.  It takes the information sent
     * to the server and builds an email and sends it out using the parameters from what is
     * sent to it.
     *
     * If the information passed in doesn't meet requirements then an edit error page
     * is served to the client.  If there is some sort of error sending the email then an
     * html error page is created with relevant information and is served to the client.
     * Otherwise the client is redirected to a success page.
     *
     */
    
    public void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
        boolean fRedirect = false;
        Template tmpltResponse = null;
        String html_generr = m_genlerror;
        String html_edterr = m_editerror;
        String page_noerr = null;
        boolean store = false;
        String storeFile = null;
        
        try {
            // pre-process required information
            String refererURL = getRefererURL(req);
            page_noerr = getSuccessPage(req, refererURL);
            html_edterr = getEditErrPage(req, refererURL);
            html_generr = getGenlErrPage(req, refererURL);
            store = getStore(req);
System.out.println("Step5");
            storeFile = getStoreFile(req);
            
            enforceRequiredFieldEdits(req);
            MailSourceImpl mailSource = makeMailSource(req);
            processMessageTemplate(req, mailSource);
            MailEngine mail = new MailEngine(mailSource);
            
            if (mail.sendMail() == false) {
                throw new ServletException(mailSource.getError());
            }
            
            // see if we need to move this to persistent storage...
            if (store) {
                mailSource.storeMessage(storeFile, m_storeFilePath);
            }
            
            fRedirect = true;
            
            if (m_verbose)
            // this gets written to log output if verbose mode is on
            {
                log(mailSource.getStatus());
            }
            
            if (m_trace)
            // this gets written to log output if trace mode is on
            {
                log(mailSource.getTrace());
            }
        }
        
        catch(FieldEditException e) {
            tmpltResponse = new Template(html_edterr);
            StringBuffer buf = new StringBuffer();
            FieldEditException e1 = e;
            
            while(e1 != null) {
                buf.append(escapeHtml(e1.getMessage()) + "<BR>");
                e1 = e1.getNextException();
            }
            
            tmpltResponse.replace(ERROR_TOKEN, buf.toString());
        }
        
        catch(Exception e) {
            log(e.toString());
            tmpltResponse = new Template(html_generr);
            tmpltResponse.replace(ERROR_TOKEN, escapeHtml(e.getMessage()));
        }
        
        try {
            if (fRedirect) {
                res.sendRedirect(page_noerr);
            } else {
                ServletOutputStream out = res.getOutputStream();
                res.setContentType("text/html");
                String s = tmpltResponse.toString();
                out.print(s);
                res.setContentLength(s.length());
                out.close();
            }
        } catch(Exception e1) {
            log("sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR " + e1.getMessage() + ")");
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    public String getServletInfo() {
        return "Form processing SMTP Mailer Servlet MailServlet.";
    }
    
    public void init(ServletConfig config)
    throws ServletException
    {
        super.init(config);
        
        try {
            XMLConfiguration xmlConfig = (XMLConfiguration) ConfigurationFactory.getConfiguration("infrastructure.xml");
            m_mailhost = xmlConfig.getAttribute("section/component", "mailservletproperties/mailhost","value");
            String sMailPort = xmlConfig.getAttribute("section/component", "mailservletproperties/mailport","value");
            
            try {
                m_mailport = Integer.parseInt(sMailPort);
            } catch(java.lang.NumberFormatException e) {
                m_mailport = 25;
            } catch(Exception e1) {
                throw new ServletException(e1.toString());
            }
            
            m_editerror = readFile(xmlConfig.getAttribute("section/component", "mailservletproperties/editerr_page","value"));
            m_genlerror = readFile(xmlConfig.getAttribute("section/component", "mailservletproperties/genlerr_page","value"));
            
            m_defsubject = xmlConfig.getAttribute("section/component", "mailservletproperties/default_subject","value");
            
            m_always_required = xmlConfig.getAttribute("section/component", "mailservletproperties/always_required_fields","value");
            m_storeFilePath = xmlConfig.getAttribute("section/component", "mailservletproperties/storeFilePath","value");
            m_allowed_recipients = xmlConfig.getAttribute("section/component", "mailservletproperties/allowed_recipients","value");
            
            String s = xmlConfig.getAttribute("section/component", "mailservletproperties/verbose","value");
            
            if (s != null && s.equalsIgnoreCase("yes")) {
                m_verbose = true;
            } else {
                m_verbose = false;
            }
            
            s = xmlConfig.getAttribute("section/component", "mailservletproperties/trace","value");
            
            if (s != null && s.equalsIgnoreCase("yes")) {
                m_trace = true;
            } else {
                m_trace = false;
            }
        }
        catch (ServletException ex) {
            String error = ex.getMessage() + " - initialization failed.";
            log(error);
            throw ex;
        }	  catch (Exception genEx) {
            String error = genEx.getMessage() + " - initialization failed.";
            log(error);
            throw new ServletException(genEx);
        } //end catch
    }
    
    
    /** Method to read a file and return a string with its info.
     *
     * This method tries to open a file given to it and return the data in it
     *  as a single string.
     *
     * @param filename Name of the file that you want to open and read.
     * @return Contents of the file given to it.
     * @throws ServletException Error occurs when processing the opening and
     *                          reading of the given file.
     */
    
    private String readFile(String filename)
    throws ServletException
    {
        String ret = null;
        
        try {
            File fi = new File(filename);
            int fl = (int)fi.length();
            byte buf[] = new byte[fl];
            int rc = 0, soFar = 0;
            BufferedInputStream bufIn =
            new BufferedInputStream(
            new FileInputStream(fi),
            (8*1024)
            );
            
            
            if (fl < 1) {
                bufIn.close();
                throw new ServletException("Empty file: " + filename);
            }
            
            
            
            while (fl > 0) {
                rc = bufIn.read(buf, soFar, fl);
                soFar += rc;
                fl -= rc;
                
                if (rc < 0) {
                    bufIn.close();
                    throw new ServletException("Error reading file: " + filename);
                }
            }
            
            bufIn.close();
            ret = new String(buf);
            
            return ret;
        }
        catch (FileNotFoundException e) {
            throw new ServletException("FileNotFoundException reading file: " + filename);
        }
        catch(IOException e) {
            throw new ServletException("IOException reading file: " + filename);
        } //that exception
    }
    
    
    /**
     * Method to get the referring URL.
     *
     * This method takes a HttpServletRequest as a paramater and isolates the
     * value of the referring URL up to its last "/".
     *
     *
     * @param req The client request.
     * @return A string value of the referring URL after processing.
     * @throws ServletException If some general servlet error occours.
     */
    private String getRefererURL(HttpServletRequest req)
    throws ServletException
    {
        String refererURL = null;
        
        refererURL = req.getHeader("Referer");
        if (refererURL == null) { throw new ServletException("The request has no Referer header!"); }
        refererURL = refererURL.substring(0, refererURL.lastIndexOf("/"));
        
        return refererURL;
    }
    
    
    /**
     * Method to get the success page.
     *
     * This method takes in a HttpServletRequest as a paramater and
     * isolates the value of the success page.  There must be a
     * successPage entry.  If not, an exception is thrown and an error
     * page will be created for the client.
     *
     * @param req The client request.
     * @return A string value of the landing page if this is a success.
     * @throws ServletException For general servlet errors.
     */
    private String getSuccessPage(HttpServletRequest req, String refererURL)
    throws ServletException
    {
        String page = null;
        
        if (haveRequestField(req, PAGE_OK) == false) {
            throw new ServletException("Field " + PAGE_OK + " was not defined!");
        }
        
        page = refererURL + "/" + getRequestField(req, PAGE_OK);
        
        return page;
    }
    
    
    /**
     * Method to get the edit error page.  This method takes in a HttpServletRequest as a
     * paramater and isolates the value of the edit error page.  Without an editErrPage entry
     * the configured edit error page is used.
     * @param req The client request.
     * @return A string value of the landing page if there is an edit error.
     * @throws ServletException For general servlet errors.
     */

    private String getEditErrPage(HttpServletRequest req, String refererURL)
    throws ServletException
    {
        String html = null;
        
        if (haveRequestField(req, PAGE_ERROR) == true) {
            String page = publicPage(req, refererURL, PAGE_ERROR);
            
            if (page != null) {
                html = readFile(page);
            } else {
                html = m_editerror;
            }
        } //no defined error page
        
        else { html = m_editerror; }
        
        return html;
    }
    
    
    /**
     * Method to get the error page.  This method takes in a HttpServletRequest as a
     * paramater and isolates the value of the general error page.  Without a genlErrPage
     * entry the default general error page is used.
     * @param req The client request.
     * @return A string value of the landing page if there is a general error.
     * @throws ServletException For general servlet errors.
     */

    private String getGenlErrPage(HttpServletRequest req, String refererURL)
    throws ServletException
    {
        String html = null;
        
        if (haveRequestField(req, PAGE_FAILURE) == true) {
            String page = publicPage(req, refererURL, PAGE_FAILURE);
            
            if (page != null) {
                html = readFile(page);
            } else {
                html = m_genlerror;
            }
        } //no defined error page
        
        else { html = m_genlerror; }
        
        return html;
    }
    
    
    /**
     * Method to find a form's own page, beside the referring page, among the
     * public files of the web application.
     * @param req The client request.
     * @param refererURL The referring URL up to its last "/".
     * @param field The request field that names the page.
     * @return Its canonical path, or null if it is not one of them.
     * @throws ServletException If the path cannot be resolved.
     */

    private String publicPage(HttpServletRequest req, String refererURL, String field)
    throws ServletException
    {
        String page = getServletConfig().getServletContext().getRealPath(
        java.net.URI.create(refererURL).getPath().substring(req.getContextPath().length()) + "/" + getRequestField(req, field)
        );
        
        if (page == null) { return null; }
        
        try {
            String root = new File(getServletConfig().getServletContext().getRealPath("/")).getCanonicalPath() + File.separator;
            page = new File(page).getCanonicalPath();
            
            return (page.startsWith(root) && !page.startsWith(root + "WEB-INF" + File.separator)
            && !page.startsWith(root + "META-INF" + File.separator)) ? page : null;
        } catch(IOException e) {
            throw new ServletException("IOException finding page: " + page);
        }
    }
    
    
    /**
     * Method to check the required fields.
     * The request path must name the template, otherwise a general
     * error is thrown.
     * @param req The client request.
     * @throws ServletException Errors caused by servlet issues.
     * @throws FieldEditException Field validation errors.
     */

    private void enforceRequiredFieldEdits(HttpServletRequest req)
    throws ServletException, FieldEditException
    {
        FieldEditException ex = null;
        String s = null;
        
        s = req.getPathTranslated();
        
        if (s == null) {
            throw new ServletException("Template URI not specified on POST ACTION!");
        }
        
        ex = checkRequiredFieldSet(m_always_required, ";", ex, req);
        
        ex = checkRequiredFieldSet(
        getRequestField(req, REQUIRED),
        ",",
        ex,
        req
        );
        
        if (ex != null) {throw ex;}
    }
    
    
    /**
     * Method checks through all the required fields.
     * If a field is missing from the request, a FieldEditException
     * for it is added to the other FieldEditExceptions.
     * @param fields Check to see is these fields exist.
     * @param delimeter Seperate the values fields into tokens.
     * @param ex The FiledEditException that we can add to.
     * @param req The client request.
     * @return The FieldEditException chain, or null if nothing is missing.
     * @throws ServletException If the field list is malformed.
     */

    private FieldEditException checkRequiredFieldSet(
    String fields,
    String delimiter,
    FieldEditException ex,
    HttpServletRequest req
    )
    throws ServletException
    {
        if (fields == null) { return ex; } //hole in the sieve!
        
        try {
            StringTokenizer st = new StringTokenizer(fields, delimiter);
            
            while(st.hasMoreTokens()) {
                StringTokenizer st2 = new StringTokenizer(st.nextToken(), "|");
                String id = st2.nextToken();
                String name = st2.nextToken();
                
                if (haveRequestField(req, id) == false) { //not found!
                    ex = addFieldException(ex, id, name);
                } //that field
            } //that id pair
            
            return ex;
        } //that string set
        
        catch(NoSuchElementException e) {
            throw new ServletException("Required field manager value " + fields + " is malformed.");
        } //that exception
    }
    
    
    /**
     * Method to make more exceptions.
     * Creates more FieldEditException messages if needed.
     * @param ex Exception to add to.
     * @param fieldId Field name.
     * @param fieldName Pretty name.
     * @return Altered FieldEditException with the errors.
     */

    private FieldEditException addFieldException(FieldEditException ex, String fieldId, String fieldName) {
        FieldEditException eNew = (fieldName != null)
        ? new FieldEditException(fieldId, fieldName)
        : new FieldEditException(fieldId);
        
        if (ex != null) {
            ex.setNextException(eNew);
            eNew = ex;
        }
        
        return eNew;
    }
    
    
    /**
     * Method to verify the request field exists.
     * Short method to call get request to find the value and isolate it.
     * @param req The client request.
     * @param reqField String name of the field we are checking for.
     * @return True or false depending on if the field in question was found.
     */

    private boolean haveRequestField(HttpServletRequest req, String reqField) {
        return (getRequestField(req, reqField).length() > 0);
    }
    
    
    /**
     * Method to return value from a request.
     * Finds the field by name, ignoring case, and returns its trimmed
     * values joined with ",".
     * @param req The client request.
     * @param reqField String name of the field we want to get the information from.
     * @return String value of the value of the field requested.
     */

    private String getRequestField(HttpServletRequest req, String reqField) {
        Enumeration e = req.getParameterNames();
        StringBuffer ret = new StringBuffer();
        String name = null;
        String[] val = null;
        
        while (e.hasMoreElements()) {
            name = e.nextElement().toString();
            
            if (name.equalsIgnoreCase(reqField)) {
                val = req.getParameterValues(name);
                
                if (val != null) {
                    for ( int i = 0; i < val.length; i++) {
                        if (i > 0) {
                            ret.append(",");
                        }
                        ret.append(val[i].trim());
                    } //each entry in a multi-valued request
                }
                break;
            } //that tested true
        } //that tested false
        
        return ret.toString();
    }
    
    
    /**
     * Method to create the mail source.
     * Sets the recipients and sender from the request
     * in order to send it to the right servers/person.  A blank
     * FROM line is replaced with an unknown sender.
     * @param req The client request.
     * @return MailSourceImp object with the needed fields filled in.
     * @throws ServletException If a recipient isn't allowed.
     */

    private MailSourceImpl makeMailSource(HttpServletRequest req)
    throws ServletException
    {

        MailSourceImpl msi = new MailSourceImpl(
        m_mailhost,
        m_mailport
        );
        
        msi.setMailCC(getRequestField(req, CC));
        msi.setMailTO(getRequestField(req, TO));
        checkRecipients(msi.to());
        checkRecipients(msi.cc());

        String s = getRequestField(req, FROM);
        
        if (s.length() == 0) { s = UNKNOWN_SENDER; }
        
        msi.setMailFrom(s);
        
        return msi;
    }
    
    
    /**
     * Method to refuse any recipient that allowed_recipients doesn't name,
     * by address or as "@domain", so that no one else is sent the mail.
     * @param recipients The recipients from the request.
     * @throws ServletException If a recipient isn't allowed.
     */

    private void checkRecipients(String[] recipients)
    throws ServletException
    {
        for (int i = 0; i < recipients.length; i++) {
            String to = recipients[i].toLowerCase();
            boolean allowed = false;
            StringTokenizer st = new StringTokenizer(
            (m_allowed_recipients == null) ? "" : m_allowed_recipients.toLowerCase(), ",");
            
            while (st.hasMoreTokens()) {
                String entry = st.nextToken().trim();
                if (to.equals(entry) || (entry.startsWith("@") && to.endsWith(entry))) { allowed = true; }
            }
            
            if (allowed == false) {
                throw new ServletException("Recipient not allowed: " + recipients[i]);
            }
        }
    }
    
    
    /**
     * Method to process the template the mail will follow.  This
     * method will take the values from the request and process
     * them into the template and create the body of the message.
     * @param req The client request.
     * @param msi MailSourceImp object that gets the message and subject.
     * @throws ServletException General servlet exceptions,
     * mostly regarding processing information.
     */

    private void processMessageTemplate(HttpServletRequest req, MailSourceImpl msi)
    throws ServletException
    {
        String tmplt = req.getParameter("MTfile");
        
        try {
            BufferedReader rdr =
            new BufferedReader(
            new StringReader(
            readFile(templatePath(tmplt))
            ));
            
            String s = null;
            StringBuffer message = new StringBuffer();
            String subject = m_defsubject;
            
            while((s = rdr.readLine()) != null) {
                if (s.startsWith("Subject:") == true) { subject = s; }
                else if (s.startsWith("#") == false) { message.append(s + CRLF); }
            } //I read a line
            
            rdr.close();
            
            if (message.length() > 0) {
                message.append(MESSAGE_STAMP);
                msi.setMailMessage(replaceTokens(req, message.toString()));
                msi.setMailSubject(replaceTokens(req, subject));
            }
            
            else throw new ServletException("Empty mail template: " + tmplt + ".");
        } catch(IOException e) {
            throw new ServletException("Error reading mail template: " + tmplt + "!");
        }
        
        catch(Exception e) {
            throw new ServletException("Error processing mail template: " + tmplt + "!");
        }
    }
    
    
    /**
     * Resolves a mail template name against the working directory and
     * requires the result to stay inside it.
     * @param name Template name from the request.
     * @return Canonical path of the template file.
     * @throws IOException If the path cannot be resolved.
     * @throws ServletException If the path lies outside the working directory.
     */

    private String templatePath(String name)
    throws IOException, ServletException
    {
        File base = new File(".").getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        String prefix = base.getPath().endsWith(File.separator)
        ? base.getPath()
        : base.getPath() + File.separator;
        
        if (!file.getPath().startsWith(prefix)) {
            throw new ServletException("Mail template not found: " + name);
        }
        
        return file.getPath();
    }
    
    
    /**
     * Method to insert values tokens held in the template.  This
     * method looks at a request and builds all the tokens that Template
     * will use.
     * @param req The client request.
     * @param datastream The stream we want to use to get applicable tokens.
     * @return String with all occurrences of tokens replaced with their value.
     */

    private String replaceTokens(HttpServletRequest req, String datastream) {
        Template tmplt = new Template(datastream);
        Hashtable reps = new Hashtable();
        String tokens[];
        String value = null;
        
        tokens = tmplt.getVariables();
        
        for ( int i = tokens.length - 1; i >= 0; i-- ) {
            value = getRequestField(req, tokens[i]);
            if (value != null) { reps.put(tokens[i], value); }
        } //next token
        
        tmplt.replace(reps);
        
        return tmplt.toString();
    }
    
    /**
     * Method to escape text for an HTML page.
     * @param s The text, which may be null.
     * @return The text with &amp;, &lt;, &gt; and &quot; escaped.
     */

    private static String escapeHtml(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;");
    }
    
    private boolean getStore(HttpServletRequest req)
    {
        String[] val = null;
        String storeOption = null;
        
        val = req.getParameterValues("store");
        
        if (val != null)
        {
            storeOption = val[0].trim();
            
            if (storeOption.equals("yes"))
            {
                return(true);
            }
        }
        return(false);
    }
    
    private String getStoreFile(HttpServletRequest req)
    {
        String[] val = null;
        
        val = req.getParameterValues("store_file");
        
        if (val != null)
        {
            return(val[0].trim());
        }
        else
        {
            return(null);
        }
    }
}
