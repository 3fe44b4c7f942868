// Stand-in for the platform's mark of a property provider, whose @type methods it calls.
package com.vmware.vise.data.query.internal;

public interface PropertyProviderBean {
}
