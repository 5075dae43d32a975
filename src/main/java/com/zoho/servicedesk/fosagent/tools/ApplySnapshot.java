/*
 * Command-line tool that applies a snapshot to a product home. It parses the arguments, deletes
 * the slave checkpoint file, and unzips the snapshot into a new temporary directory. Each inner
 * "<id>.zip" is then unzipped into the bin subdirectory that the directory list maps that id to.
 * The temporary directory is removed in a finally block, even when applying fails, and logging is
 * set up first to print level and message to the console.
 */
package com.zoho.servicedesk.fosagent.tools;

import com.zoho.clustering.filerepl.DirectoryList;
import com.zoho.clustering.util.FileUtil;
import com.zoho.clustering.util.MyProperties;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A tool for applying a given snapshot to the product home.
 *
 * USAGE:
 *  java com.zoho.servicedesk.fosagent.tools.ApplySnapshot <snapshotFile> -f <replSlaveConfFile> -h <productHomeDir>
 */
public class ApplySnapshot{
  private static Logger logger=Logger.getLogger(ApplySnapshot.class.getName());

  public static void main(String[] args){
    initializeLogger();

    // Allowed counts are the snapshot file plus zero, one or two flag/value pairs, so an even
    // count such as 2 is rejected because a flag would have no value.
    if((args.length!=1) && (args.length!=3) && (args.length!=5)){
      printUsageAndExit();
    }

    String snapshotFile=args[0];

    // Both defaults are relative to the working directory.
    String replSlaveConfFile="../fos/conf/repl-slave.conf";
    String productHomeDir="..";

    // Flags are read in pairs from index 1, and a repeated flag keeps its last value.
    for(int i=1; i<args.length; i+=2){
      if("-f".equals(args[i])){
        replSlaveConfFile=args[i+1];
      }else if("-h".equals(args[i])){
        productHomeDir=args[i+1];
      }else{
        printUsageAndExit();
      }
    }

    new ApplySnapshot().execute(snapshotFile, productHomeDir, new MyProperties(replSlaveConfFile));
  }

  private static void printUsageAndExit(){
    System.out.print("InCorrect Usage. Correct usage is");
    System.out.print("\n\tjava "+ApplySnapshot.class.getName()+" <snapshotFile> [-f <replSlaveConfFile>]" + "\n");

    System.exit(1);
  }
  
  private void deleteFile(String checkpointFilePath) {
    File file = new File(checkpointFilePath);
    // A file that does not exist is not an error, and a failed delete is only logged, so applying
    // still goes ahead.
    if (file.exists()) {
      boolean deleted = file.delete();
      if(deleted){
        logger.log(Level.INFO,"Deleted the File [{0}]", getCanonicalPath(checkpointFilePath));
      } else {
        logger.log(Level.SEVERE, "Couldn't delete file ["+getCanonicalPath(checkpointFilePath)+"].Plaese remove it manually before proceeding further");
      }
    }
  }

  private void execute(String snapshotFile, String productHomeDir, MyProperties replSlaveProps){
    // The checkpoint file name from the config is resolved under <productHome>/fos and removed
    // before anything is extracted.
    deleteFile(productHomeDir+"/fos/"+replSlaveProps.value("clustering.filerepl.slave.checkpointFile"));
    logger.log(Level.INFO,"Apply Snapshot [started]");
    logger.log(Level.INFO,"Applying the snapshot {0} to the productHome {1}", new Object[]{snapshotFile,getCanonicalPath(productHomeDir)});

    DirectoryList dirList=new DirectoryList(replSlaveProps.value("clustering.filerepl.slave.dirList"));
    // The temporary directory is created in the working directory, not in the product home.
    File tmpDir=createTmpDir();

    try{
      FileUtil.unzip(new File(snapshotFile), tmpDir); //tmpdir contains <DirId>.zip files

      File[] zipfiles=tmpDir.listFiles();
      // Any entry other than "~" whose name is not digits plus ".zip" makes getDirectoryId throw,
      // which stops the loop; the finally block still cleans up.
      for (File zipfile: zipfiles) {
        String fileName=zipfile.getName();
        if ("~".equals(fileName)) //ignore temp files named "~"
          continue;

        // For example, "3.zip" gives id 3, the directory list gives that id's name, and the files
        // land in <productHome>/bin/<name>.
        File targetDir=new File(productHomeDir+"/bin",dirList.getNameForId(getDirectoryId(fileName)));
        FileUtil.assertOrCreateDir(targetDir);
        FileUtil.unzip(zipfile, targetDir); //targetDir contains actual copy of the files
      }
      logger.log(Level.INFO,"Apply Snapshot [completed]");
    }finally{
      if (tmpDir!=null && tmpDir.exists()) {
        boolean deleted=FileUtil.deleteDirectory(tmpDir);
        // Failing to delete the temporary directory only logs a warning and does not fail the run.
        if (!deleted) {
          logger.log(Level.WARNING, "Not able to delete the tmp dir ["+tmpDir.getAbsolutePath()+"]. Please delete it.");
        }
      }
    }
  }

  private static String getCanonicalPath(String path){
    try{
      return new File(path).getCanonicalPath();
    }catch (IOException exp){
      throw new RuntimeException(exp);
    }
  }

  /**
   * matches() requires the whole name to fit, and case is ignored, so "12.ZIP" yields 12.
   */
  private static final Pattern P_ZIPNAME=Pattern.compile("(\\d+).zip",Pattern.CASE_INSENSITIVE);
  private int getDirectoryId(String fileName){
    Matcher m=P_ZIPNAME.matcher(fileName);
    if (m.matches()){
      try{
        // The digits can still overflow int, e.g. "99999999999.zip", and that is reported as an
        // unexpected file.
        return Integer.parseInt(m.group(1));
      }catch(NumberFormatException exp){
        throw new RuntimeException("Encountered unexpected file ["+fileName+"]");
      }
    }
    throw new RuntimeException("Encountered unexpected file ["+fileName+"]");
  }

  private File createTmpDir(){
    String dirNamePrefix="tmp-";
    // Tries tmp-1, tmp-2 and so on, skipping existing names, and moves on to the next number if
    // mkdir fails.
    for (int i=1; ; i++){
      File file=new File(dirNamePrefix+i);
      if (file.exists())
        continue;
      if (file.mkdir())
        return file;
    }
  }

  private static final String LINE_SEP=System.getProperty("line.separator");

  public static void initializeLogger(){
    ConsoleHandler consoleHandler = new ConsoleHandler();
    consoleHandler.setFormatter(new Formatter(){
      public String format(LogRecord record){
        StringBuilder buff=new StringBuilder();
        buff.append(record.getLevel()).append(" | ");
        // formatMessage fills {0}-style parameters, giving lines such as "INFO | Apply Snapshot
        // [started]".
        buff.append(super.formatMessage(record)).append(LINE_SEP);

        return buff.toString();
      }
    });
    // Turning off parent handlers stops records under "com" from also printing through the root
    // handler, so each message appears once.
    Logger.getLogger("com").setUseParentHandlers(false);
    Logger.getLogger("com").addHandler(consoleHandler);
  }

}
