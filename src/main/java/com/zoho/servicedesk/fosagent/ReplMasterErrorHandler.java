package com.zoho.servicedesk.fosagent;

import com.zoho.clustering.filerepl.ErrorHandler;
import com.zoho.clustering.util.MyProperties;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * If some error occurs, while processing entries, one of ErroHandler is invoked. This class is one such handler.
 *
 * This class just collects the exceptions in huge string collection and send mail if uptill now not yet sent mail
 * Once mail sent successfully, it resets the string so that, it won't hold unnecessary data  
 */
public class ReplMasterErrorHandler implements ErrorHandler{
  private static Logger logger=Logger.getLogger(ReplMasterErrorHandler.class.getName());

  private static final String SUBJECT="ManageEngine ServiceDesk - Replication Log problem";
  private long intervalInMillis;
  private StringWriter exceptionList;
  private String hostAddr;
  
  public ReplMasterErrorHandler(String prefix, MyProperties props){
    this.hostAddr=getHostAddr();
    this.exceptionList=new StringWriter();
    // Minutes become milliseconds, e.g. the default 10 gives 10*60*1000 = 600000.
    this.intervalInMillis=props.intValue(prefix+".intervalInMins",10)*60*1000; //props in Minutes, but internally used in Millis
  }

  private static String getHostAddr(){
    try{
      return InetAddress.getLocalHost().toString();
    }catch(UnknownHostException exp){
      // A failed host lookup aborts construction of the handler.
      throw new RuntimeException(exp);
    }
  }

  /**
   * -1 means no mail has been sent successfully yet, so the first error is mailed at once.
   */
  private long lastMailSentTimeInMillis=-1; //-1 denotes, mail not sent yet
  public void handleError(Exception exp){
    logger.log(Level.INFO,"handleError() invoked");
    exceptionList.write("\n");
    // Each trace is appended, so the buffer keeps growing until a mail goes out.
    exp.printStackTrace(new PrintWriter(exceptionList));
    long currTimeInMillis=System.currentTimeMillis();

    // At most one mail per interval; errors inside the interval only accumulate and go out with
    // the next mail.
    if ((lastMailSentTimeInMillis==-1) || ((currTimeInMillis-this.lastMailSentTimeInMillis)>this.intervalInMillis)){
      if (MailUtil.getInst().sendMail(SUBJECT, getContent())) {
        // Time and buffer are reset only on success, so after a failed send the traces are kept
        // and retried on the next error.
        this.lastMailSentTimeInMillis=currTimeInMillis;
        exceptionList=new StringWriter();
      }
    }
  }

  private String getContent(){
    return "Problem while writting to Replication Log at the ManageEngine ServiceDesk installation running at ["+hostAddr+"]. Exception StackTrace :\n"+exceptionList.toString();
  }
}
