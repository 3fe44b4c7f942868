/*
 * Runs storage-provider changes through the SMS service of a vCenter: register, sync, vSAN resync,
 * certificate refresh, reconnect, unregister, upgrade and re-authentication. Each operation looks
 * up the SmsService for the root folder's server GUID and starts an asynchronous call that fills a
 * BlockingFuture with a task reference. It then resolves that task and waits on it with
 * SmsTaskWaiter, copying the task's result and fault into an OperationResult. Failures inside the
 * try blocks are logged and stored as result.error rather than thrown. Registration also validates
 * the URL, converts any supplied certificate, and returns certificate details when the provider's
 * certificate is not trusted.
 */
package com.vmware.vsphere.client.sms.impl;

import com.vmware.vim.binding.sms.StorageManager;
import com.vmware.vim.binding.sms.Task;
import com.vmware.vim.binding.sms.TaskInfo;
import com.vmware.vim.binding.sms.fault.CertificateNotTrusted;
import com.vmware.vim.binding.sms.provider.VasaProvider;
import com.vmware.vim.binding.sms.provider.VasaProviderSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.impl.SslUtil;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.sms.BaseStorageProviderSpec;
import com.vmware.vsphere.client.sms.CertificateDetailsInfo;
import com.vmware.vsphere.client.sms.CertificateInfo;
import com.vmware.vsphere.client.sms.ReconnectStorageProviderSpec;
import com.vmware.vsphere.client.sms.RefreshStorageProviderCertificateSpec;
import com.vmware.vsphere.client.sms.ResyncVsanProvidersSpec;
import com.vmware.vsphere.client.sms.SmsService;
import com.vmware.vsphere.client.sms.StorageProviderReauthenticateHostsSpec;
import com.vmware.vsphere.client.sms.StorageProviderReauthenticateVcSpec;
import com.vmware.vsphere.client.sms.StorageProviderRegisterSpec;
import com.vmware.vsphere.client.sms.StorageProviderSyncSpec;
import com.vmware.vsphere.client.sms.StorageProviderUnregisterSpec;
import com.vmware.vsphere.client.sms.StorageProviderUpgradeSpec;
import com.vmware.vsphere.client.sms.util.SmsSessionUtil;
import com.vmware.vsphere.client.sms.util.SmsUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory
         .getLog(SmsMutationProvider.class);

   /**
    * Passed to SmsSessionUtil.getService together with the vCenter server GUID in every operation,
    * including from the inner template class.
    */
   private final SmsServiceFactory _smsServiceFactory;
   /**
    * Upper bound for task waits: 480000 ms is 480 seconds, or 8 minutes. Every wait uses it except
    * host re-authentication, which waits without a limit.
    */
   private final static long SMS_TASK_TIMEOUT_IN_MS = 480000L;


   public SmsMutationProvider(SmsServiceFactory serviceFactory) {
      this._smsServiceFactory = serviceFactory;
   }

   public OperationResult apply(ManagedObjectReference rootVcFolder,
         StorageProviderRegisterSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = rootVcFolder;
      try {
         // Constructing the URL only checks its syntax, and the object is discarded. A malformed
         // URL returns early with the fault, before any SMS session is looked up.
         new URL(spec.providerUrl);
      } catch (MalformedURLException e) {
         _logger.error("Failed to register storage provider: invalid provider url", e);
         result.error = SmsUtil.getMethodFault(e);
         return result;
      }
      try {
         // Built before the session lookup, so an unparseable certificate fails without contacting
         // SMS; its localized exception is caught below.
         VasaProviderSpec vasaProviderSpec = createVasaProviderSpec(spec);
         SmsService smsService = SmsSessionUtil.getService(
               rootVcFolder.getServerGuid(), _smsServiceFactory);
         // registerProvider is asynchronous: the future receives the reference of the server-side
         // task. future.get() blocks until that reference arrives, not until the task finishes.
         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
         smsService.getStorageManager().registerProvider(vasaProviderSpec, future);

         Task registrationTask = smsService.getManagedObject(future.get());
         // The registration-specific wait is used so that an untrusted-certificate fault also
         // returns the certificate details.
         waitRegistrationTaskToComplete(registrationTask, result);
      } catch (Exception ex) {
         _logger.error("Failed to register storage provider", ex);
         result.error = SmsUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Extract vasa provider data from the input spec.
    *
    * @param spec
    *           Contains the vasa provider, which is to be created.
    * @return vasa provider object.
    * @throws Exception
    */
   private static VasaProviderSpec createVasaProviderSpec(
         StorageProviderRegisterSpec spec) throws Exception
   {
      VasaProviderSpec vasaProviderSpec = new VasaProviderSpec();
      vasaProviderSpec.name = spec.providerName;
      vasaProviderSpec.url = spec.providerUrl;
      vasaProviderSpec.username = spec.username;
      vasaProviderSpec.password = spec.password;
      // Stays null when the certificate array is null or zero-length, and the conversion below is
      // skipped.
      vasaProviderSpec.certificate = null;
      if (spec.certificate != null && spec.certificate.length > 0) {
         try {
            // Parsing the certificate and then taking getEncoded() gives its DER form, since the
            // X.509 factory accepts DER or PEM input. That DER is Base64-encoded into the string
            // the VASA spec carries.
            X509Certificate cert = generateCertificateFromByteArray(spec.certificate);
            byte[] encodedCertificate = Base64.encodeBase64(cert.getEncoded());
            vasaProviderSpec.certificate = new String(encodedCertificate);
         } catch (Exception ex) {
            _logger.error("Invalid StorageProviderRegisterSpec: invalid certificate");
            throw SmsUtil.getLocalizedException("error.invalidCertificateFile",
                  ex);
         }
      }
      return vasaProviderSpec;
   }

   /**
    * Wait Task to complete and extract its result.
    *
    * @param task
    *           Longer lived operation task that may time out.
    * @param opResult
    *           Contains the result with which the task completed.
    * @param isInfiniteTimeout
    *          true if method should wait for SMS task to complete without timeout,
    *          otherwise false
    * @throws Exception
    */
   private static void waitTaskToComplete(Task task, OperationResult opResult,
         boolean isInfiniteTimeout) throws Exception
   {
      SmsTaskWaiter taskWaiter = new SmsTaskWaiter(task);
      // With isInfiniteTimeout the waiter blocks until the task ends; otherwise it applies the
      // 480000 ms limit. Whatever the waiter throws propagates to the caller's catch.
      TaskInfo taskInfo = isInfiniteTimeout ? taskWaiter.waitTaskToComplete()
         : taskWaiter.waitTaskToComplete(SMS_TASK_TIMEOUT_IN_MS);
      if (taskInfo.error != null) {
         opResult.error = SmsUtil.getMethodFault(taskInfo.error);
      }
      // The task result is copied even when the task failed, so opResult can carry both a fault
      // and a possibly null result.
      opResult.result = taskInfo.result;
   }

   /**
    * Wait Task to complete and extract its result.
    *
    * @param task
    *           Longer lived operation task that may time out.
    * @param opResult
    *           Contains the result with which the task completed.
    * @throws Exception
    */
   private static void waitTaskToComplete(Task task, OperationResult opResult) throws Exception
   {
      // Every caller except host re-authentication uses this bounded form.
      waitTaskToComplete(task, opResult, false);
   }

   /**
    * Wait registration Task to complete and extract its result.
    *
    * @param task
    *           Longer lived operation task that may time out.
    * @param opResult
    *           Contains the result with which the task completed.
    * @throws Exception
    */
   private static void waitRegistrationTaskToComplete(Task task,
         OperationResult opResult) throws ExecutionException,
         InterruptedException, TimeoutException, CertificateException,
         NoSuchAlgorithmException, IOException
   {
      SmsTaskWaiter taskWaiter = new SmsTaskWaiter(task);
      TaskInfo taskInfo = taskWaiter
                   .waitTaskToComplete(SMS_TASK_TIMEOUT_IN_MS);

      // An untrusted-certificate fault is handled separately: result holds a CertificateInfo built
      // from the certificate the provider presented instead of the task result, and error still
      // holds the fault. If building that info throws, result is left unset and the caller's catch
      // sets error from the new exception.
      if (taskInfo.error instanceof CertificateNotTrusted) {
         opResult.result = getCertificateInfo((CertificateNotTrusted) taskInfo.error);
         opResult.error = SmsUtil.getMethodFault(taskInfo.error);
      } else {
         opResult.result = taskInfo.result;
         if (taskInfo.error != null) {
            opResult.error = SmsUtil.getMethodFault(taskInfo.error);
         }
      }
   }

   /**
    * Extract certificate information from the CertificateNotTrusted fault.
    *
    * @param fault
    *           Exception containing the certificate information.
    * @return CertificateInfo containing the information about the certificate.
    */
   private static CertificateInfo getCertificateInfo(CertificateNotTrusted fault)
         throws CertificateException, IOException, NoSuchAlgorithmException
   {
      // The fault carries the certificate as a Base64 string. Decoding it gives the raw bytes that
      // are returned to the caller and parsed below for the thumbprint.
      byte[] certificateData = Base64
            .decodeBase64(fault.getCertificate().getBytes());
      // Details are extracted from the still-encoded string, not from the decoded bytes.
      CertificateDetailsInfo certDetails = SmsUtil
            .extractCertificateDetails(fault.getCertificate());

      X509Certificate cert = generateCertificateFromByteArray(certificateData);

      CertificateInfo untrustedCertificateInfo = new CertificateInfo();
      untrustedCertificateInfo.certificate = certificateData;
      untrustedCertificateInfo.sslThumbprint = SslUtil
            .computeCertificateThumbprint(cert);
      untrustedCertificateInfo.details = certDetails;

      return untrustedCertificateInfo;
   }

   /**
    * Generate X509Certificated from byte array
    *
    * @param certificate
    *           certificate byte array
    * @return certificate object
    * @throws CertificateException
    * @throws IOException
    */
   private static X509Certificate generateCertificateFromByteArray(
         byte[] certificate) throws CertificateException, IOException
   {
      // A new factory is obtained on each call, and the finally block closes the stream whether
      // parsing succeeds or throws.
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      ByteArrayInputStream byteArrayInputStream =
            new ByteArrayInputStream(certificate);
      try {
         return (X509Certificate) cf.generateCertificate(byteArrayInputStream);
      } finally {
         byteArrayInputStream.close();
      }
   }

   public OperationResult apply(ManagedObjectReference rootVcFolder,
         StorageProviderSyncSpec spec)
   {
      OperationResult result = new OperationResult();
      result.entity = rootVcFolder;
      try {
         SmsService smsService = SmsSessionUtil.getService(
            rootVcFolder.getServerGuid(), _smsServiceFactory);
         VasaProvider vasaProvider = smsService.getManagedObject(spec.vasaStorageProvider);
         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
         // null is passed as the first argument of sync; the wait afterwards is the bounded one.
         vasaProvider.sync(null, future);
         Task syncTask = smsService.getManagedObject(future.get());
         waitTaskToComplete(syncTask, result);
      } catch (Exception ex) {
         _logger.error("Failed to synchronize storage provider", ex);
         result.error = SmsUtil.getMethodFault(ex);
      }
      return result;
   }

   public OperationResult apply(ManagedObjectReference rootVcFolder,
         ResyncVsanProvidersSpec spec)
   {
      OperationResult result = new OperationResult();
      result.entity = rootVcFolder;
      try {
         SmsService smsService = SmsSessionUtil.getService(rootVcFolder.getServerGuid(), _smsServiceFactory);
         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();

         // On a vCenter at 6.6 or later the internal VASA provider is resynced and spec.resyncSpec
         // is not read; older servers get resyncVsanProviders with that spec. Both calls fill the
         // same future with a task reference.
         if (VcServiceUtil.is66VcOrLaterByServerGuid(rootVcFolder.getServerGuid())) {
            smsService.getStorageManager().resyncInternalVasaProvider(future);
         } else {
            smsService.getStorageManager()
               .resyncVsanProviders(spec.resyncSpec, future);
         }
         Task resyncTask =
               smsService.getManagedObject(future.get());
         waitTaskToComplete(resyncTask, result);
      } catch (Exception ex) {
         _logger.error("Failed to resynchronize vsan storage providers", ex);
         result.error = SmsUtil.getMethodFault(ex);
      }
      return result;
   }

   public OperationResult apply(final ManagedObjectReference rootVcFolder,
         final RefreshStorageProviderCertificateSpec spec)
   {

      // Only the provider call and the error message are supplied here; the lookup, the wait and
      // the result handling come from the template class.
      return new StorageProviderMutationTemplateHolder() {
         @Override
         public void mutateStorageProvider() throws Exception {
            // Must pass the template's future to the SMS call, because mainMutationMethod calls
            // get() on that future as soon as this returns.
            vasaProvider.refreshCertificate(future);
         }

         @Override
         public void handleException(Exception exception) {
            _logger.error("Failed to refresh storage provider certificate",
                  exception);
            // This writes to the template's result field, which mainMutationMethod creates before
            // its try, so it is non-null here.
            result.error = SmsUtil.getMethodFault(exception);
         }

      }.mainMutationMethod(rootVcFolder, spec);
   }

   public OperationResult apply(final ManagedObjectReference rootVcFolder,
         final ReconnectStorageProviderSpec spec)
   {

      return new StorageProviderMutationTemplateHolder() {
         @Override
         public void mutateStorageProvider() throws Exception {
            // Follows the same pattern as the certificate refresh above: the reconnect task
            // reference goes into the shared future.
            vasaProvider.reconnect(future);
         }

         @Override
         public void handleException(Exception exception) {
            _logger.error("Failed to reconnect storage provider ", exception);
            result.error = SmsUtil.getMethodFault(exception);
         }

      }.mainMutationMethod(rootVcFolder, spec);
   }

   /**
    * Template method: mainMutationMethod fills the fields in order (result, service, provider,
    * future), calls mutateStorageProvider, and then waits on the task the future names. The fields
    * are state shared between the template and its anonymous subclasses. Each apply builds a fresh
    * instance, so separate calls do not share them. As an inner class, it reads the enclosing
    * provider's _smsServiceFactory.
    */
   private abstract class StorageProviderMutationTemplateHolder {
      OperationResult result;
      SmsService smsService;
      VasaProvider vasaProvider;
      BlockingFuture<ManagedObjectReference> future;

      public OperationResult mainMutationMethod(
            ManagedObjectReference rootVcFolder, BaseStorageProviderSpec spec)
      {
         // Created before the try so that handleException always has a result to write to.
         result = new OperationResult();
         result.entity = rootVcFolder;
         try {
            smsService = SmsSessionUtil.getService(
                  rootVcFolder.getServerGuid(), _smsServiceFactory);
            vasaProvider = smsService.getManagedObject(spec.vasaStorageProvider);
            future = new BlockingFuture<ManagedObjectReference>();
            mutateStorageProvider();
            Task mutationTask = smsService.getManagedObject(future.get());
            waitTaskToComplete(mutationTask, result);
         } catch (Exception exception) {
            // A failure at any step, including inside the subclass call, goes to the subclass
            // handler, which chooses the log message and sets result.error.
            handleException(exception);
         }
         return result;
      }

      public abstract void mutateStorageProvider() throws Exception;

      public abstract void handleException(Exception exception);
   }

   public OperationResult apply(ManagedObjectReference rootVcFolder,
         StorageProviderUnregisterSpec spec)
   {
      OperationResult result = new OperationResult();
      result.entity = rootVcFolder;
      // Sets result.entity to the root folder first; remove below does the same unregistration but
      // leaves entity unset.
      removeInternal(result, rootVcFolder, spec);
      return result;
   }

   public OperationResult remove(ManagedObjectReference rootVcFolder,
         StorageProviderUnregisterSpec spec)
   {
      OperationResult result = new OperationResult();
      removeInternal(result, rootVcFolder, spec);
      return result;
   }

   /**
    * Remove an existing storage provider
    *
    * @param result -
    *           Contains the result with which the task completed.
    * @param rootVcFolder
    *           VC inventory object MOR.
    * @param spec
    *           storage provider object that is being removed.
    */
   private void removeInternal(OperationResult result,
         ManagedObjectReference rootVcFolder, StorageProviderUnregisterSpec spec)
   {
      try {
         SmsService smsService = SmsSessionUtil.getService(
               rootVcFolder.getServerGuid(), _smsServiceFactory);
         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
         // The provider is identified by spec.uid, not by a provider reference as in the sync,
         // refresh and reconnect operations.
         smsService.getStorageManager().unregisterProvider(spec.uid, future);
         Task unregisterTask = smsService.getManagedObject(future.get());
         waitTaskToComplete(unregisterTask, result);
      } catch (Exception ex) {
         _logger.error("Failed to unregister storage provider", ex);
         result.error = SmsUtil.getMethodFault(ex);
      }

   }

   public OperationResult apply(ManagedObjectReference rootVcFolder,
         StorageProviderUpgradeSpec spec) {
      OperationResult result = new OperationResult();

      // Checked before the try, so invalid input throws IllegalArgumentException to the caller
      // instead of returning a result. StringUtils.isEmpty is true for both null and an empty
      // string, so empty password, providerUid or username values are rejected as well as nulls.
      if ((rootVcFolder == null)
            || (spec.upgradeSpec == null)
            || StringUtils.isEmpty(spec.upgradeSpec.password)
            || StringUtils.isEmpty(spec.upgradeSpec.providerUid)
            || StringUtils.isEmpty(spec.upgradeSpec.username)) {
         throw new IllegalArgumentException(
               "VC and upgradeSpec cannot be null.");
      }

      result.entity = rootVcFolder;
      try {
         SmsService smsService = SmsSessionUtil.getService(
                     rootVcFolder.getServerGuid(), _smsServiceFactory);
         StorageManager storageManager = smsService.getStorageManager();
         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
         // The whole upgradeSpec is sent as received, and the wait that follows uses the
         // 480-second limit.
         storageManager.upgradeVASAProvider(spec.upgradeSpec, future);
         Task upgradeVASAProviderTask = smsService.getManagedObject(future.get());
         waitTaskToComplete(upgradeVASAProviderTask, result);
      } catch (Exception ex) {
         _logger.error("Failed to upgrade the vasa storage provider.", ex);
         result.error = SmsUtil.getMethodFault(ex);
      }
      return result;
   }

   public OperationResult apply(ManagedObjectReference rootVcFolder,
         StorageProviderReauthenticateVcSpec spec) {
      OperationResult result = new OperationResult();

      // The same validation before the try applies here: a null root folder or provider reference,
      // or an empty username or password, throws instead of returning an error result.
      if ((rootVcFolder == null)
            || (spec.vasaStorageProvider == null)
            || StringUtils.isEmpty(spec.username)
            || StringUtils.isEmpty(spec.password)) {
         throw new IllegalArgumentException(
               "VC and vasa provider`s username, password and MOR cannot be null.");
      }

      result.entity = rootVcFolder;
      try {
         SmsService smsService = SmsSessionUtil.getService(
               rootVcFolder.getServerGuid(), _smsServiceFactory);
         VasaProvider vasaProvider = smsService.getManagedObject(spec.vasaStorageProvider);
         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
         // The credentials go directly to the provider object resolved from
         // spec.vasaStorageProvider.
         vasaProvider.refreshVcClientAuthentication(spec.username, spec.password, future);
         Task reauthenticateVcTask = smsService.getManagedObject(future.get());
         waitTaskToComplete(reauthenticateVcTask, result);
      } catch (Exception ex) {
         _logger.error("Failed to re-authenticate SMS client.", ex);
         result.error = SmsUtil.getMethodFault(ex);
      }
      return result;
   }

   public OperationResult apply(ManagedObjectReference rootVcFolder,
         StorageProviderReauthenticateHostsSpec spec) {
      OperationResult result = new OperationResult();

      // Only the root folder is checked, because no field of spec is read by this method.
      if (rootVcFolder == null) {
         throw new IllegalArgumentException(
               "VC cannot be null.");
      }

      result.entity = rootVcFolder;
      try {
         SmsService smsService = SmsSessionUtil.getService(
               rootVcFolder.getServerGuid(), _smsServiceFactory);
         StorageManager storageManager = smsService.getStorageManager();
         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
         // Called with an empty String array; nothing from spec is passed.
         storageManager.syncESXiClientCertificates(new String[0], future);
         Task syncESXiClientCertificatesTask = smsService.getManagedObject(future.get());
         // This is the only unbounded wait: the calling thread blocks until the certificate sync
         // task finishes, however long that takes.
         waitTaskToComplete(syncESXiClientCertificatesTask, result, true);
      } catch (Exception ex) {
         _logger.error("Failed to re-authenticate ESX clients.", ex);
         result.error = SmsUtil.getMethodFault(ex);
      }

      return result;
   }

}
