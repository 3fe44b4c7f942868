// Stand-in for the platform's query: the objects a constraint selects, and the properties to read.
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

public class QuerySpec {

   public Constraint constraint;

   public String[] properties;
}
