/*
 * Stand-in for the clustering framework's MyProperties: a properties file, read by key.
 */
package com.zoho.clustering.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MyProperties {
  private Properties props=new Properties();

  public MyProperties(String file){
    try(InputStream in=new FileInputStream(file)){
      props.load(in);
    }catch(IOException exp){
      throw new RuntimeException("Can't read the properties file ["+file+"]", exp);
    }
  }

  public String value(String key){
    String value=props.getProperty(key);
    if (value==null)
      throw new RuntimeException("Missing property ["+key+"]");
    return value;
  }

  public String optionalValue(String key){
    return props.getProperty(key);
  }

  public int intValue(String key, int defaultValue){
    String value=props.getProperty(key);
    return (value==null) ? defaultValue : Integer.parseInt(value.trim());
  }
}
