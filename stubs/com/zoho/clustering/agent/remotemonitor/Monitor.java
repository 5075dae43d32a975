/*
 * Stand-in for the clustering framework's remote Monitor: only its Handler, called when a standby node stops answering.
 */
package com.zoho.clustering.agent.remotemonitor;

public class Monitor {

  public interface Handler {
    boolean handleTimeout(String slaveId);
  }
}
