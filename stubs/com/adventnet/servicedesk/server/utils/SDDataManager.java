/*
 * Stand-in for the help-desk server's SDDataManager: the product home is the system property sd.home, else "..".
 */
package com.adventnet.servicedesk.server.utils;

public class SDDataManager {
  private static SDDataManager _inst=new SDDataManager();

  public static SDDataManager getInstance(){
    return _inst;
  }

  public String getRootDir(){
    return System.getProperty("sd.home", "..");
  }
}
