// Stand-in for the platform's mark of a mutation provider, whose apply and remove methods it calls by spec type.
package com.vmware.vise.data.mutation;

public interface MutationProvider {
}
