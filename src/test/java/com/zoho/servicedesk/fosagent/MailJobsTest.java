package com.zoho.servicedesk.fosagent;

import com.zoho.clustering.agent.AgentStandIn;
import com.zoho.clustering.util.MyProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Mail configured: the agent's example run once, in a JVM of its own (MailUtil is set up once). */
public class MailJobsTest {
  private static String agentMails;

  /**
   * Writes the text as UTF-8 into a new temporary file that is deleted when the JVM exits, and
   * returns its path. It is package-private and static so that MailNotConfiguredTest can use it
   * too.
   */
  static String confFile(String text) throws IOException{
    File file=File.createTempFile("fos-agent", ".conf");
    file.deleteOnExit();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file.getPath();
  }

  /** What the help-desk server's stand-in prints as mail while the task runs. */
  static String mails(Runnable task){
    // Keeps the real standard output so the finally block can put it back even if the task throws.
    // Without that, the test runner's later output would go into the buffer.
    PrintStream stdout=System.out;
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    // Autoflush makes each println reach the buffer before it is read.
    System.setOut(new PrintStream(out, true));
    try{
      task.run();
    }finally{
      System.setOut(stdout);
    }
    return out.toString();
  }

  @BeforeClass
  public static void runAgent() throws IOException{
    // The interval key uses the prefix that AgentStandIn passes to ReplMasterErrorHandler, so a
    // second error within 10 minutes is held back.
    String conf=confFile("fosagent.mail.toAddrList=admin@example.com\nclustering.filerepl.master.errorHandler.intervalInMins=10\n");
    // The arguments are the conf path, the standby node id for the timeout, and two errors, which
    // are reported in this order before the timeout.
    agentMails=mails(() -> AgentStandIn.main(new String[]{conf, "standby-2", "disk full", "disk still full"}));
  }

  @Test
  public void firstErrorIsMailedWithItsStackTraceAndTheNextWaitsForTheInterval() throws IOException{
    // Text before the first mail becomes element 0, so a length of 3 means exactly two mails: the
    // error mail in [1] and the standby mail in [2].
    String[] mails=agentMails.split("To: admin@example.com");
    assertEquals(agentMails, 3, mails.length);
    assertTrue(mails[1], mails[1].contains("Subject: ManageEngine ServiceDesk - Replication Log problem"));
    // The pattern "\n\tat " is how printStackTrace starts the first stack frame.
    assertTrue(mails[1], mails[1].contains("java.io.IOException: disk full\n\tat "));
    // InetAddress.toString gives "hostname/address".
    assertTrue(mails[1], mails[1].contains("["+InetAddress.getLocalHost()+"]"));
    assertFalse(agentMails, agentMails.contains("disk still full"));
  }

  @Test
  public void standbyTimeoutIsMailedWithTheNodeId(){
    String[] mails=agentMails.split("To: admin@example.com");
    assertTrue(mails[2], mails[2].contains("Subject: ManageEngine ServiceDesk - Standby Node down"));
    assertTrue(mails[2], mails[2].contains("[standby-2]"));
  }

  @Test
  public void errorAfterTheIntervalGoesOutInANewMail() throws Exception{
    // An interval of 0 minutes under the prefix "errors" lets every later error go out.
    final ReplMasterErrorHandler handler=new ReplMasterErrorHandler("errors", new MyProperties(confFile("errors.intervalInMins=0\n")));
    assertTrue(mails(() -> handler.handleError(new IOException("first"))).contains("IOException: first"));
    // Lets the clock move past the first mail's time, so the zero interval has surely passed.
    Thread.sleep(5);
    String mail=mails(() -> handler.handleError(new IOException("second")));
    assertTrue(mail, mail.contains("IOException: second"));
    // The first error was already mailed, so it is not sent again.
    assertFalse(mail, mail.contains("IOException: first"));
  }
}
