// Stand-in for the platform's value of one property of a query result.
package com.vmware.vise.data.query;

public class PropertyValue {

   public String propertyName;

   public Object value;
}
