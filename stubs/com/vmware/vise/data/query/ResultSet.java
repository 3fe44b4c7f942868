// Stand-in for the platform's query result.
package com.vmware.vise.data.query;

public class ResultSet {

   public ResultItem[] items;
}
