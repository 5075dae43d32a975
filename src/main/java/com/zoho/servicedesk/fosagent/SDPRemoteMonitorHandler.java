/*
 * Reacts to a monitor timeout for a standby node by mailing the configured recipients through
 * MailUtil, which must already be initialized.
 */
package com.zoho.servicedesk.fosagent;

import com.zoho.clustering.agent.remotemonitor.Monitor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPRemoteMonitorHandler implements Monitor.Handler {
  private static Logger logger=Logger.getLogger(SDPRemoteMonitorHandler.class.getName());

  private static final String SUBJECT="ManageEngine ServiceDesk - Standby Node down";

  /**
   * Implemented to send mail to admin about the Slave node failure 
   */
  public boolean handleTimeout(String slaveId) {
    logger.log(Level.INFO,"handleTimeout() invoked");
    // The result of sendMail is not used, so true is returned whether or not the mail went out.
    MailUtil.getInst().sendMail(SUBJECT,getContent(slaveId));
    return true;
  }

  private String getContent(String slaveId){
    return "The ManageEngine Standby Node identified by the id ["+slaveId+"] seems to be down. Check that node.";
  }

}
