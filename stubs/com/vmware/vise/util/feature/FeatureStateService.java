// Stand-in for the platform's feature switches; the plug-in keeps it and calls nothing on it.
package com.vmware.vise.util.feature;

public interface FeatureStateService {
}
