/*
 * Stand-in for the clustering framework's UrlUtil.
 */
package com.zoho.clustering.util;

public class UrlUtil {

  public static String createURL(String base, String uri){
    return base.replaceAll("/+$", "")+"/"+uri.replaceAll("^/+", "");
  }
}
