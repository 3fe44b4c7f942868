// Stand-in for the data service's answer for one object: its properties by name.
package com.vmware.cis.data.api;

import java.util.Map;

public class ResourceItem {

   private final Map<String, Object> _properties;

   public ResourceItem(Map<String, Object> properties) {
      _properties = properties;
   }

   public Object get(String property) {
      return _properties.get(property);
   }
}
