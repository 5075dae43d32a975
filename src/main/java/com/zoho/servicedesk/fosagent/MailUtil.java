/*
 * Holds one process-wide pair of mail recipient lists and sends alert mails through the
 * notification factory, or logs them instead. initialize must run exactly once before any getInst
 * call: a second initialize throws, and so does getInst before it. sendMail returns false, after
 * logging the subject and content, when no "to" list is set or sending fails.
 */
package com.zoho.servicedesk.fosagent;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.zoho.clustering.util.MyProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MailUtil {
  private static Logger logger=Logger.getLogger(MailUtil.class.getName());
  /**
   * Stays null until initialize runs and is never cleared afterwards.
   */
  private static MailUtil _inst=null;

  /**
   * Initialize this class
   * @param prefix prefix to search in collection for mail details
   * @param props the collection containing the mail info
   */
  public static void initialize(String prefix, MyProperties props){
    if (_inst!=null)
      throw new IllegalStateException("MailUtil is already initialized");
    // Keys are the prefix plus a suffix, so prefix "mail" reads "mail.toAddrList" and
    // "mail.ccAddrList".
    _inst=new MailUtil(props.optionalValue(prefix+".toAddrList"),
                       props.optionalValue(prefix+".ccAddrList"));
  }

  /**
   * The inst this class, which must be created via initialize()
   * @see #initialize
   */
  public static MailUtil getInst(){
    if (_inst==null)
      throw new IllegalStateException("MailUtil not yet initialized");
    return _inst;
  }

  private String toAddrList;
  private String ccAddrList;

  public MailUtil(String toAddrList, String ccAddrList) {
    this.toAddrList = toAddrList;
    this.ccAddrList = ccAddrList;
  }

  public String getToAddrList(){
    return toAddrList;
  }

  public String getCCAddrList(){
    return ccAddrList;
  }

  public boolean sendMail(String subject, String content){
    // A null "to" list counts as mail not configured, and the event is logged at SEVERE so it is
    // still recorded.
    if(toAddrList==null){
      logger.log(Level.SEVERE,"Critical Event occured. As mail is not configured, just logging it. \nSubject : {0} \nContent: {1}",new Object[]{subject,content});
      return false;
    }
    // Every exception from sending is caught and turned into false, so callers never see it
    // thrown.
    try{
      NotificationFactory.getInstance().sendMailNotification(toAddrList, subject, content,ccAddrList);
      return true;
    }catch(Exception exp){
      logger.log(Level.SEVERE,"Problem while sending mail from ReplMaster-ErrorHandler",exp);
      logger.log(Level.INFO,"Mail details are - \nSubject : {0} \nContent: {1}",new Object[]{subject,content});
      return false;
    }
  }

}
