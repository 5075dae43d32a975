/*
 * Stand-in for the help-desk server: answers only the fail-over agent's reset-log URL, on the loopback address.
 * GET /fosagent/repl/resetlog deletes the files of the conf's clustering.filerepl.master.eventLogger.dir.
 *
 * USAGE:
 *  java com.adventnet.servicedesk.server.ServerStandIn <port> <fos-agent.conf>
 */
package com.adventnet.servicedesk.server;

import com.sun.net.httpserver.HttpServer;
import com.zoho.clustering.util.MyProperties;
import com.zoho.servicedesk.fosagent.tools.TakeSnapshotFromMasterNode;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ServerStandIn {

  public static void main(String[] args){
    final String eventLogDir=new MyProperties(args[1]).value("clustering.filerepl.master.eventLogger.dir");
    try{
      HttpServer server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
      server.createContext(TakeSnapshotFromMasterNode.RESET_LOG_URI, exchange -> {
        String error=null;
        for (File file: new File(eventLogDir).listFiles()){
          if (!file.delete())
            error="Not able to delete the file ["+file.getAbsolutePath()+"]";
        }
        byte[] body=(error==null ? "done" : error).getBytes("UTF-8");
        exchange.sendResponseHeaders(error==null ? 200 : 500, body.length);
        try(OutputStream out=exchange.getResponseBody()){
          out.write(body);
        }
      });
      server.start();
      System.out.println("Listening on "+server.getAddress());
    }catch(IOException exp){
      throw new RuntimeException("Can't listen on the port ["+args[0]+"]", exp);
    }
  }
}
