// Stand-in for the data service's answer to a query.
package com.vmware.cis.data.api;

import java.util.List;

public class ResultSet {

   private final List<ResourceItem> _items;

   public ResultSet(List<ResourceItem> items) {
      _items = items;
   }

   public List<ResourceItem> getItems() {
      return _items;
   }
}
