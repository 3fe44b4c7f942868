// Stand-in for the data service's factory of query services.
package com.vmware.cis.data.query.util;

import com.vmware.cis.data.api.QueryService;

public interface QueryServiceFactory {

   QueryService getQueryService();
}
