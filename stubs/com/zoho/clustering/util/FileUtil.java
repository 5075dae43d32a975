/*
 * Stand-in for the clustering framework's FileUtil: unzips, creates and deletes folders.
 */
package com.zoho.clustering.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

  public static void unzip(File zip, File dir){
    try(ZipInputStream in=new ZipInputStream(new FileInputStream(zip))){
      for (ZipEntry entry=in.getNextEntry(); entry!=null; entry=in.getNextEntry()){
        File file=new File(dir, entry.getName());
        if (entry.isDirectory()){
          assertOrCreateDir(file);
        }else{
          assertOrCreateDir(file.getParentFile());
          Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }catch(IOException exp){
      throw new RuntimeException("Can't unzip ["+zip+"] into ["+dir+"]", exp);
    }
  }

  public static void assertOrCreateDir(File dir){
    if (!dir.isDirectory() && !dir.mkdirs())
      throw new RuntimeException("Can't create the directory ["+dir.getAbsolutePath()+"]");
  }

  public static boolean deleteDirectory(File dir){
    File[] files=dir.listFiles();
    if (files!=null){
      for (File file: files){
        if (file.isDirectory())
          deleteDirectory(file);
        else
          file.delete();
      }
    }
    return dir.delete();
  }
}
