/*
 * Stand-in for the help-desk server's SDClientUtil: the server's URL is the system property sd.server.url,
 * else http://localhost:8080.
 */
package com.adventnet.servicedesk.server.utils;

public class SDClientUtil {
  private static String serverURL;

  public SDClientUtil(){
    serverURL=System.getProperty("sd.server.url", "http://localhost:8080");
  }

  public static String getServerURL(){
    return serverURL;
  }
}
