// Stand-in for the platform's interceptor of VMOMI results; the client stand-in hands results on unchanged.
package com.vmware.vise.vim.commons.vmomi.response;

public class ResultInterceptorImpl {
}
