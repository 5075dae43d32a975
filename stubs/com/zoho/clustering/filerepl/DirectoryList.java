/*
 * Stand-in for the clustering framework's DirectoryList: the replicated folders, each relative to
 * the product's bin folder; a folder's id is its position in the list, counting from 1.
 */
package com.zoho.clustering.filerepl;

import java.util.ArrayList;
import java.util.List;

public class DirectoryList {
  List<String> names=new ArrayList<String>();

  public DirectoryList(String list){
    for (String name: list.split(","))
      names.add(name.trim());
  }

  public String getNameForId(int id){
    if (id<1 || id>names.size())
      throw new RuntimeException("No directory with the id ["+id+"]");
    return names.get(id-1);
  }
}
