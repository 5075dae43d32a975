/*
 * Tests the snapshot tools. TakeSnapshotFromMasterNode zips the replicated folders and resets the
 * event log, and ApplySnapshot unpacks a snapshot into a standby home. The first test runs the
 * take tool in a child JVM from master/bin with the working directory's conf/fos-agent.conf, then
 * applies the result in this JVM. The second test checks usage errors through exit codes. The
 * third test calls execute directly against a local HttpServer at the reset-log URI, reached
 * through the sd.server.url system property. The TemporaryFolder rule gives each test fresh
 * folders.
 */
package com.zoho.servicedesk.fosagent.tools;

import com.sun.net.httpserver.HttpServer;
import com.zoho.clustering.util.MyProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SnapshotToolsTest {
  @Rule public TemporaryFolder tmp=new TemporaryFolder();

  /**
   * Creates the parent folders first, so nested paths such as fileAttachments/42/a.txt can be
   * written in one call.
   */
  private static File write(File file, String text) throws IOException{
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file;
  }

  private static String read(File file) throws IOException{
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  /** Runs a tool as its users do, in its own JVM in the given folder; returns what it printed and its exit code. */
  private static String run(File dir, Class<?> tool, String... args) throws Exception{
    List<String> command=new ArrayList<String>(Arrays.asList(System.getProperty("java.home")+"/bin/java",
        "-cp", System.getProperty("java.class.path"), tool.getName()));
    command.addAll(Arrays.asList(args));
    // Merging stderr into stdout puts usage text and stack traces into the returned output.
    Process process=new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    // Reads all output before waitFor, so the child cannot block on a full pipe.
    String output=new BufferedReader(new InputStreamReader(process.getInputStream())).lines().collect(Collectors.joining("\n"));
    // For example, "...\nexit 0", which the tests check with endsWith.
    return output+"\nexit "+process.waitFor();
  }

  @Test
  public void snapshotTakenWithDirectResetIsAppliedToStandbyHome() throws Exception{
    File master=tmp.newFolder("master"), standby=tmp.newFolder("standby");
    write(new File(master, "fileAttachments/42/a.txt"), "attachment");
    write(new File(master, "custom/style.css"), "css");
    File eventLog=write(new File(master, "fos/replLog/1.log"), "event");
    new File(master, "bin").mkdir();
    new File(standby, "bin").mkdir();

    // "-http false" makes the tool reset the event log itself, which is why 1.log is gone
    // afterwards.
    String output=run(new File(master, "bin"), TakeSnapshotFromMasterNode.class,
        "-f", new File("conf/fos-agent.conf").getAbsolutePath(), "-http", "false");
    assertTrue(output, output.endsWith("exit 0"));
    File[] snapshots=new File(master, "fos/snapshots").listFiles();
    assertEquals(1, snapshots.length);
    // The tool prints the name of the snapshot it wrote.
    assertTrue(output, output.contains(snapshots[0].getName()));
    assertFalse(eventLog.exists());

    // A checkpoint left from an earlier replication must be removed when a snapshot is applied.
    File checkpoint=write(new File(standby, "fos/repl-slave.checkpoint"), "7");
    // Counting the working directory's entries before and after shows that ApplySnapshot leaves no
    // files behind there.
    int filesInWorkingDir=new File(".").list().length;
    ApplySnapshot.main(new String[]{snapshots[0].getPath(), "-f", "fos/conf/repl-slave.conf", "-h", standby.getPath()});
    assertEquals("attachment", read(new File(standby, "fileAttachments/42/a.txt")));
    assertEquals("css", read(new File(standby, "custom/style.css")));
    assertFalse(checkpoint.exists());
    assertEquals(filesInWorkingDir, new File(".").list().length);
  }

  @Test
  public void wrongArgumentsPrintUsageAndExitWithOne() throws Exception{
    // With no arguments, ApplySnapshot should print usage. An unknown option, such as -x below,
    // should do the same.
    String output=run(tmp.getRoot(), ApplySnapshot.class);
    assertTrue(output, output.contains("Correct usage") && output.endsWith("exit 1"));
    output=run(tmp.getRoot(), TakeSnapshotFromMasterNode.class, "-http", "false", "-x", "y");
    assertTrue(output, output.contains("Correct usage") && output.endsWith("exit 1"));
  }

  private static HttpServer serveResetLog(final int status, final String body) throws IOException{
    // Port 0 picks a free port on the loopback address.
    HttpServer server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext(TakeSnapshotFromMasterNode.RESET_LOG_URI, exchange -> {
      byte[] bytes=body.getBytes("UTF-8");
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    System.setProperty("sd.server.url", "http://localhost:"+server.getAddress().getPort());
    return server;
  }

  @Test
  public void httpResetLeavesTheLogToTheServerStopsOnItsErrorAndFallsBackWhenNoServerAnswers() throws Exception{
    File home=tmp.getRoot(), eventLog=write(new File(home, "replLog/1.log"), "event");
    write(new File(home, "files/a.txt"), "a");
    MyProperties props=new MyProperties(write(new File(home, "fos-agent.conf"),
        "clustering.filerepl.master.eventLogger.dir="+home+"/replLog\n"
        +"clustering.filerepl.master.dirList="+home+"/files\n"
        +"clustering.filerepl.master.snapshotDir="+home+"/snapshots\n").getPath());
    HttpServer server=serveResetLog(200, "done");
    // With HTTP on and a 200 answer, the server owns the reset, so the tool must leave 1.log in
    // place and still write one snapshot.
    new TakeSnapshotFromMasterNode().execute(true, props);
    server.stop(0);
    assertTrue(eventLog.exists());
    assertEquals(1, new File(home, "snapshots").list().length);

    server=serveResetLog(500, "replication log is locked");
    try{
      // The 500 answer's body must come back in the exception's message.
      new TakeSnapshotFromMasterNode().execute(true, props);
      fail("a failed reset must stop the tool");
    }catch(RuntimeException exp){
      assertTrue(exp.getMessage(), exp.getMessage().contains("replication log is locked"));
    }
    server.stop(0); //nothing listens on that port any more
    assertTrue(eventLog.exists());

    // With no server answering, the tool falls back to deleting the event log itself.
    new TakeSnapshotFromMasterNode().execute(true, props);
    assertFalse(eventLog.exists());
  }
}
