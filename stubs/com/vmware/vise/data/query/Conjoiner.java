// Stand-in for the platform's ways of joining constraints.
package com.vmware.vise.data.query;

public enum Conjoiner {
   AND
}
