/*
 * Stand-in for the clustering framework's SnapshotUtil: zips each listed folder into <id>.zip,
 * and those into one snapshot file named after the time it was taken.
 */
package com.zoho.clustering.filerepl;

import com.zoho.clustering.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SnapshotUtil {
  private DirectoryList dirs;
  private File snapshotDir;

  public SnapshotUtil(DirectoryList dirs, String snapshotDir){
    this.dirs=dirs;
    this.snapshotDir=new File(snapshotDir);
  }

  public String takeSnapshot(){
    FileUtil.assertOrCreateDir(snapshotDir);
    String name="snapshot-"+new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date())+".zip";
    try(ZipOutputStream out=new ZipOutputStream(new FileOutputStream(new File(snapshotDir, name)))){
      for (int id=1; id<=dirs.names.size(); id++){
        out.putNextEntry(new ZipEntry(id+".zip"));
        ZipOutputStream dirZip=new ZipOutputStream(out);
        zipDir(new File(dirs.getNameForId(id)), "", dirZip);
        dirZip.finish();
        out.closeEntry();
      }
    }catch(IOException exp){
      throw new RuntimeException("Can't write the snapshot ["+getFilePath(name)+"]", exp);
    }
    return name;
  }

  private static void zipDir(File dir, String prefix, ZipOutputStream out) throws IOException{
    File[] files=dir.listFiles();
    if (files==null)
      throw new IOException("Not a directory ["+dir.getAbsolutePath()+"]");
    for (File file: files){
      String name=prefix+file.getName();
      if (file.isDirectory()){
        out.putNextEntry(new ZipEntry(name+"/"));
        out.closeEntry();
        zipDir(file, name+"/", out);
      }else{
        out.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), out);
        out.closeEntry();
      }
    }
  }

  public String getFilePath(String name){
    return new File(snapshotDir, name).getAbsolutePath();
  }
}
