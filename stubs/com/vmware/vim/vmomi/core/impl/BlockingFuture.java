// Stand-in for the VMOMI future that an asynchronous call completes: get() waits for it, and a
// failure comes out as an ExecutionException whose cause is the fault.
package com.vmware.vim.vmomi.core.impl;

import java.util.concurrent.CompletableFuture;

public class BlockingFuture<T> extends CompletableFuture<T> {
}
