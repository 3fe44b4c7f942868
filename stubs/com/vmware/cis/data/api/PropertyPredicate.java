// Stand-in for the data service's comparison operators.
package com.vmware.cis.data.api;

public class PropertyPredicate {

   public enum ComparisonOperator {
      EQUAL
   }
}
