// Stand-in for the platform's comparators of a property constraint.
package com.vmware.vise.data.query;

public enum Comparator {
   EQUALS
}
