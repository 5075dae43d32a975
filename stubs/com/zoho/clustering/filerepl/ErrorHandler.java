/*
 * Stand-in for the clustering framework's ErrorHandler: called when writing the replication log fails.
 */
package com.zoho.clustering.filerepl;

public interface ErrorHandler {
  void handleError(Exception exp);
}
