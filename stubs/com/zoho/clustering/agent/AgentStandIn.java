/*
 * Stand-in for the clustering framework's agent, which creates and calls the fail-over agent's handlers:
 * a short example that reports each given error to ReplMasterErrorHandler and a standby node's timeout to SDPRemoteMonitorHandler.
 *
 * USAGE:
 *  java com.zoho.clustering.agent.AgentStandIn <fos-agent.conf> <standbyNodeId> <errorMessage>...
 */
package com.zoho.clustering.agent;

import com.zoho.clustering.filerepl.ErrorHandler;
import com.zoho.clustering.util.MyProperties;
import com.zoho.servicedesk.fosagent.MailUtil;
import com.zoho.servicedesk.fosagent.ReplMasterErrorHandler;
import com.zoho.servicedesk.fosagent.SDPRemoteMonitorHandler;

import java.io.IOException;

public class AgentStandIn {

  public static void main(String[] args){
    MyProperties props=new MyProperties(args[0]);
    MailUtil.initialize("fosagent.mail", props);
    ErrorHandler errorHandler=new ReplMasterErrorHandler("clustering.filerepl.master.errorHandler", props);
    for (int i=2; i<args.length; i++)
      errorHandler.handleError(new IOException(args[i]));
    new SDPRemoteMonitorHandler().handleTimeout(args[1]);
  }
}
