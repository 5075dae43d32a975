/*
 * Checks the case where no toAddrList is configured. MailUtil.sendMail then returns false and
 * prints nothing, and the mail is only logged. ReplMasterErrorHandler keeps an unsent error and
 * adds it to its next attempt. A second MailUtil.initialize throws. A handler added to MailUtil's
 * logger collects the second parameter of each log record, which the test reads as the mail text.
 */
package com.zoho.servicedesk.fosagent;

import com.zoho.clustering.util.MyProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Mail not configured (no toAddrList), in a JVM of its own (MailUtil is set up once). */
public class MailNotConfiguredTest {

  @Test
  public void mailIsOnlyLoggedAndErrorsAreKeptForTheNextTry() throws Exception{
    final List<String> logged=new ArrayList<String>();
    Logger.getLogger(MailUtil.class.getName()).addHandler(new Handler(){
      public void publish(LogRecord record){
        // Throws if a record carries fewer than two parameters.
        logged.add(String.valueOf(record.getParameters()[1]));
      }
      public void flush(){}
      public void close(){}
    });
    MailUtil.initialize("fosagent.mail", new MyProperties(MailJobsTest.confFile("fosagent.mail.ccAddrList=boss@example.com\n")));
    String mails=MailJobsTest.mails(() -> assertFalse(MailUtil.getInst().sendMail("subject", "content")));
    assertTrue(mails, mails.isEmpty());

    ReplMasterErrorHandler handler=new ReplMasterErrorHandler("errors", new MyProperties(MailJobsTest.confFile("")));
    handler.handleError(new IOException("first"));
    handler.handleError(new IOException("second"));
    // The first error was never delivered, so the last logged mail must hold both errors.
    String last=logged.get(logged.size()-1);
    assertTrue(last, last.contains("IOException: first") && last.contains("IOException: second"));

    // An empty catch means the expected IllegalStateException passes the test.
    try{
      MailUtil.initialize("fosagent.mail", new MyProperties(MailJobsTest.confFile("")));
      fail("a second initialize must throw");
    }catch(IllegalStateException exp){
    }
  }
}
