package com.zoho.servicedesk.fosagent.tools;

import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.zoho.clustering.filerepl.DirectoryList;
import com.zoho.clustering.filerepl.SnapshotUtil;
import com.zoho.clustering.util.MyProperties;
import com.zoho.clustering.util.UrlUtil;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * A tool invoked in the Master Node to take snapshot of the current product home
 * USAGE:
 *  java com.zoho.servicedesk.fosagent.tools.TakeSnapshotFromMasterNode -f <masterNodeConfFile> -http <true/false>
 * 
 * This script does two things.
 *  ) Resets the Replication log
 *  ) Takes the snapshot of the product home and stores it into the specified location
 * 
 * To Reset the Replication log, two options are provided
 *  1. HTTP
 *      /fosagent/repl/resetlog is the URL to hit for Reseting the log. This is the preferred way
 *      But, this requires that, the main ServiceDesk Application to be running.
 *      If it is not running, the following option can be used
 *  
 *  2. Direct
 *      This directly update the replication log (with deleting old entries from that), without interacting with the main ServiceDesk Application
 *      This can be used when ServiceDesk Application is not running.
 *  
 * If it is running, use "-http true" else use "-http false". The default is true ie. "-http true" is set by default.
 */
public class TakeSnapshotFromMasterNode{
 private static Logger logger=Logger.getLogger(TakeSnapshotFromMasterNode.class.getName());

 public static void main(String[] args){
  initializeLogger();
  // Only option pairs are accepted, so 0, 2 or 4 args; args[i+1] below is always in range.
  if((args.length!=0) && (args.length!=2) && (args.length!=4)){
   printUsageAndExit();
  }

  // Without -f the conf file is taken from the product root's conf directory.
  String confFile=SDDataManager.getInstance().getRootDir()+File.separator+"conf"+File.separator+"fos-agent.conf";
  boolean useHttp=true;

  for(int i=0; i<args.length; i+=2){
   if("-f".equals(args[i])){
    confFile=args[i+1];
   }else if("-http".equals(args[i])){
    // Anything but "true" (any case) gives false, e.g. "-http yes" selects the direct reset.
    useHttp=Boolean.parseBoolean(args[i+1]);
   }else{
    printUsageAndExit();
   }
  }

  new TakeSnapshotFromMasterNode().execute(useHttp, new MyProperties(confFile));
 }

 private static void printUsageAndExit(){
  System.out.print("InCorrect Usage. Correct usage is:");
  System.out.print("\n\tjava "+TakeSnapshotFromMasterNode.class.getName()+" [-f <confFile>] [-http <true/false>]" + "\n");

  System.exit(1);
 }

 public void execute(boolean useHttp, MyProperties props){
  // The log is reset before the snapshot; if the reset throws, no snapshot is taken.
  resetLog(useHttp, props);
  takeSnapshot(props);
 }

 private void resetLog(boolean useHttp, MyProperties props){
  if (useHttp){
   // The direct reset is used only when HTTP returns false, i.e. the connection was refused. Any
   // other HTTP failure throws instead.
   if (doResetLogViaHttp(getResetLogURL()))
    return;
  }

  logger.log(Level.INFO,"####################################################################");
  logger.log(Level.INFO,"# It seems, the 'ServiceDesk' application is not running now.");
  logger.log(Level.INFO,"# So, going to perform 'Reset Log' directly");
  logger.log(Level.INFO,"####################################################################");

  String eventLogDir=props.value("clustering.filerepl.master.eventLogger.dir");
  doResetLogDirect(eventLogDir);
 }

 private boolean doResetLogViaHttp(String resetLogUrl){
  logger.log(Level.INFO,"Reset Log (via http) [started]");
  logger.log(Level.INFO,"URL used is: {0}",resetLogUrl);

  HttpClient httpClient=new HttpClient();
  GetMethod httpGet=new GetMethod(resetLogUrl);

  try{
   int status=httpClient.executeMethod(httpGet);

   // 200 is success. 500 carries the server's message in the body, and any other status is
   // reported by its code.
   switch(status){
    case 200: /* success*/
     logger.log(Level.INFO,"Reset Log (via http) [completed]");
     return true;
    case 500: /* error occured */
     throw new RuntimeException("Reset Log (via http) failed. Error Message: "+httpGet.getResponseBodyAsString());
    default:
     throw new RuntimeException("Reset Log (via http) failed. Http Error: "+status);
   }
  }catch(ConnectException exp){
   //in this scenario, it means, the server is not running now
   return false;
  }catch(IOException exp){
   // A refused connection is treated as "server not running" above; every other I/O error aborts
   // the tool.
   throw new RuntimeException(exp);
  }
  finally{
   // The connection is released on every path, including the thrown ones.
   httpGet.releaseConnection();
  }
 }
 
 public static final String RESET_LOG_URI="/fosagent/repl/resetlog";
 private String getResetLogURL(){
  new SDClientUtil();
  return UrlUtil.createURL(SDClientUtil.getServerURL(), RESET_LOG_URI);
 }

 private void doResetLogDirect(String eventLogDir){
  logger.log(Level.INFO,"Reset Log (direct) [started]");
  // Every entry directly in the log dir is deleted. A failure is logged and the loop goes on, so
  // the reset can be partial.
  File []files=new File(eventLogDir).listFiles();
  for (File file : files) {
   if(!file.delete()){
    logger.log(Level.SEVERE,"ResetLog problem. not able to delete the file ["+file.getAbsolutePath()+"]");
   }
  }
  logger.log(Level.INFO,"Reset Log (direct) [completed]");
 }

 private void takeSnapshot(MyProperties props){
  logger.log(Level.INFO,"Take Snapshot [started]");
  // The snapshot uses the master dir list and snapshot dir from the same conf; the returned name
  // is resolved to a path for the log below.
  DirectoryList dirList=new DirectoryList(props.value("clustering.filerepl.master.dirList"));
  String snapshotDir=props.value("clustering.filerepl.master.snapshotDir");
  SnapshotUtil snapshotUtil=new SnapshotUtil(dirList, snapshotDir);
  String snapshotName=snapshotUtil.takeSnapshot();
  logger.log(Level.INFO,"Take Snapshot [completed]");
  logger.log(Level.INFO,"####################################################################");
  logger.log(Level.INFO,"# Snapshot is available at: {0}",snapshotUtil.getFilePath(snapshotName));
  logger.log(Level.INFO,"####################################################################");
 }

 private static final String LINE_SEP=System.getProperty("line.separator");

 public static void initializeLogger(){
  ConsoleHandler consoleHandler = new ConsoleHandler();
  consoleHandler.setFormatter(new Formatter(){
   public String format(LogRecord record){
    StringBuilder buff=new StringBuilder();
    buff.append(record.getLevel()).append(" | ");
    buff.append(super.formatMessage(record)).append(LINE_SEP);

    return buff.toString();
   }
  });
  // Parent handlers are turned off so records under "com" print once, as "LEVEL | message", not
  // also through the root handler.
  Logger.getLogger("com").setUseParentHandlers(false);
  Logger.getLogger("com").addHandler(consoleHandler);
 }
}
