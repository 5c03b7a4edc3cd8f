/*
 * Supplies a message's addresses, subject, body and SMTP server to the engine, and receives its
 * status, trace and error reports.
 */
package com.ralvanix.common.mail;

import java.io.BufferedWriter;

public interface MailSource
{
  String[] cc();

  String[] to();

  String from();

  String subject();

  void data(BufferedWriter out) ;

  String host();

  int hostport();

  void status(String message);

  void trace(String message);

  void error(String message);

  public void storeMessage(String fileName, String filePath) throws Exception;
}
