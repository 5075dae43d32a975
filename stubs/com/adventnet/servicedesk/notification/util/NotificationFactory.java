/*
 * Stand-in for the help-desk server's NotificationFactory: writes each mail to standard output instead of sending it.
 */
package com.adventnet.servicedesk.notification.util;

public class NotificationFactory {
  private static NotificationFactory _inst=new NotificationFactory();

  public static NotificationFactory getInstance(){
    return _inst;
  }

  public void sendMailNotification(String to, String subject, String content, String cc) throws Exception{
    System.out.println("To: "+to+"\nCc: "+cc+"\nSubject: "+subject+"\n\n"+content+"\n");
  }
}
