/*
 * Tests the read side of the property provider against the stub lab: replication source groups,
 * storage providers, provider systems grouped by array, and storage containers as seen from hosts,
 * datacenters, folders and datastores. Each query takes a managed object reference whose guid
 * picks the VC. Several tests run the same query on the 7.0 and 6.0 VCs, whose answers differ.
 * Small helpers build query specs and reduce results to id lists in result order, so the
 * assertions check ordering as well as content.
 */
package com.vmware.vsphere.client.sms.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.vim.binding.sms.storage.replication.GroupInfo;
import com.vmware.vim.binding.sms.storage.replication.SourceGroupInfo;
import com.vmware.vim.binding.vim.vm.replication.DeviceGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.common.sms.spec.SourceGroupQuerySpec;
import com.vmware.vsphere.client.sms.StorageContainerInfo;
import com.vmware.vsphere.client.sms.StorageProviderInfo;
import com.vmware.vsphere.client.sms.StorageProviderSystemInfo;
import com.vmware.vsphere.client.sms.util.SmsUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lab.Host;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmsPropertyProviderTest {

   /**
    * A device group id that gets the localized auto replication group name and description even
    * for a VC guid that does not exist.
    */
   private static final String AUTO = "ffffffff-ffff-ffff-ffff-ffffffffffff";

   private Host host;

   @BeforeEach
   void start() throws Exception {
      host = new Host("stubs/lab.json");
   }

   private static ManagedObjectReference ref(String type, String value, String guid) {
      return new ManagedObjectReference(type, value, guid);
   }

   private static ManagedObjectReference folder(String guid) {
      return ref("Folder", "group-d1", guid);
   }

   /**
    * One ReplicationGroupId per argument, in argument order, each holding only a device group id.
    */
   private static SourceGroupQuerySpec spec(String... ids) {
      SourceGroupQuerySpec spec = new SourceGroupQuerySpec();
      spec.replicationGroupIds = new ReplicationGroupId[ids.length];
      for (int i = 0; i < ids.length; i++) {
         spec.replicationGroupIds[i] = new ReplicationGroupId();
         spec.replicationGroupIds[i].deviceGroupId = new DeviceGroupId();
         spec.replicationGroupIds[i].deviceGroupId.id = ids[i];
      }
      return spec;
   }

   /**
    * Keeps result order, so comparing with List.of also checks the order.
    */
   private static List<String> groupIds(GroupInfo[] groups) {
      return Arrays.stream(groups).map(g -> g.groupId.deviceGroupId.id).collect(Collectors.toList());
   }

   private static List<String> uids(List<StorageProviderInfo> providers) {
      return providers.stream().map(p -> p.providerInfo.uid).collect(Collectors.toList());
   }

   private static List<String> containerIds(StorageContainerInfo[] containers) {
      return Arrays.stream(containers).map(c -> c.storageContainer.uuid).collect(Collectors.toList());
   }

   /**
    * Source groups are kept, target groups only in INTEST or FAILEDOVER, unknown groups left out.
    */
   @Test
   void replicationSourceGroupsOfEachVc() throws Exception {
      // Results keep the spec's order with some groups dropped: of five ids, rg-target and
      // rg-missing are left out, so groups[1] is rg-source.
      GroupInfo[] groups = host.propertyProvider.getReplicationGroupSourceGroupInfo(
            folder("vc70-guid"), spec(AUTO, "rg-source", "rg-intest", "rg-target", "rg-missing"));
      assertEquals(List.of(AUTO, "rg-source", "rg-intest"), groupIds(groups));
      assertEquals("Source group", ((SourceGroupInfo) groups[1]).name);

      // On the 6.0 VC the failed-over target group is kept and the plain target group is dropped.
      assertEquals(List.of("rg60-source", "rg60-failedover"),
            groupIds(host.propertyProvider.getReplicationGroupSourceGroupInfo(folder("vc60-guid"),
                  spec("rg60-source", "rg60-failedover", "rg60-target"))));
   }

   @Test
   void autoReplicationGroupsAreMadeWithoutSms() throws Exception {
      // no-such-vc has no SMS, so the auto group must be built without it.
      GroupInfo[] groups = host.propertyProvider.getReplicationGroupSourceGroupInfo(
            folder("no-such-vc"), spec(AUTO));
      SourceGroupInfo auto = (SourceGroupInfo) groups[0];
      assertEquals(SmsUtil.getLocalizedString("replicationGroup.autoReplicationGroupName"), auto.name);
      assertEquals(SmsUtil.getLocalizedString("replicationGroup.autoReplicationGroupDescription"),
            auto.description);
      assertEquals(AUTO, auto.groupId.deviceGroupId.id);
   }

   @Test
   void storageProvidersOfEachVc() throws Exception {
      StorageProviderInfo[] providers = host.propertyProvider.getStorageProviders(folder("vc70-guid"));
      // The list keeps SMS order, and the provider reference has the uid as its value and no guid.
      assertEquals(List.of("vp-legacy", "vp-array", "vp-internal", "vp-offline"),
            uids(Arrays.asList(providers)));
      assertEquals(ref("VasaProvider", "vp-array", null), providers[1].provider);
      assertEquals(List.of("vp60-legacy", "vp60-array", "vp60-internal"),
            uids(Arrays.asList(host.propertyProvider.getStorageProviders(folder("vc60-guid")))));
   }

   /**
    * Arrays first, then the orphan group, then the persistent group. vp-array lists array-a1
    * and then array-x9, which SMS does not know: it is placed under array-a1 only.
    */
   @Test
   void storageProviderSystemsOfTheNewVcGroupProvidersByArray() throws Exception {
      StorageProviderSystemInfo[] systems =
            host.propertyProvider.getStorageProviderSystems(folder("vc70-guid"));
      // Of the four providers, vp-legacy and vp-array go under array-a1, vp-offline into the
      // orphan group and vp-internal into the persistent group.
      assertEquals(3, systems.length);
      assertEquals("array-a1", systems[0].storageArray.uuid);
      List<StorageProviderInfo> arrayProviders = systems[0].storageProviderInfoList;
      assertEquals(List.of("vp-legacy", "vp-array"), uids(arrayProviders));
      // On the 7.0 VC isActive is null for vp-legacy and true for vp-array, and both count as
      // online, which gives 2.
      assertNull(arrayProviders.get(0).isActive);
      assertEquals(Boolean.TRUE, arrayProviders.get(1).isActive);
      assertEquals("4.0", arrayProviders.get(1).providerVersionForUpgrade);
      assertEquals("CN=vasa-a.lab.local", arrayProviders.get(0).certificateDetailsInfo.subjectName);
      assertEquals(2, systems[0].numOnlineStorageProviders);

      // vp-offline is the only orphan, and it counts 0 online.
      assertEquals(List.of("vp-offline"), uids(systems[1].storageProviderInfoList));
      assertEquals(0, systems[1].numOnlineStorageProviders);
      assertEquals(List.of("vp-internal"), uids(systems[2].storageProviderInfoList));
      assertEquals(1, systems[2].numOnlineStorageProviders);
      assertNull(systems[2].storageProviderInfoList.get(0).isActive);
   }

   @Test
   void storageProviderSystemsOfTheOldVcQueryEachProvider() throws Exception {
      StorageProviderSystemInfo[] systems =
            host.propertyProvider.getStorageProviderSystems(folder("vc60-guid"));
      // The 6.0 VC also gives three systems, but its orphan group is empty, and vp60-array reports
      // isActive false with no upgrade version.
      assertEquals(3, systems.length);
      List<StorageProviderInfo> arrayProviders = systems[0].storageProviderInfoList;
      assertEquals(List.of("vp60-legacy", "vp60-array"), uids(arrayProviders));
      assertEquals(Boolean.FALSE, arrayProviders.get(1).isActive);
      assertNull(arrayProviders.get(1).providerVersionForUpgrade);
      assertEquals(2, systems[0].numOnlineStorageProviders);
      assertEquals(List.of(), uids(systems[1].storageProviderInfoList));
      assertEquals(List.of("vp60-internal"), uids(systems[2].storageProviderInfoList));
   }

   @Test
   void upgradeVersionsOnlyWhereTheVcHasTheCapability(@TempDir Path dir) throws Exception {
      Path lab = dir.resolve("lab.json");
      // Switches the capability off in a copy of the stub; with everything else the same, vp-array
      // then has no upgrade version.
      Files.writeString(lab, Files.readString(Path.of("stubs/lab.json")).replace(
            "\"capability.vasaCertManagementSupported\": true",
            "\"capability.vasaCertManagementSupported\": false"));
      host = new Host(lab.toString());
      StorageProviderSystemInfo[] systems =
            host.propertyProvider.getStorageProviderSystems(folder("vc70-guid"));
      assertNull(systems[0].storageProviderInfoList.get(1).providerVersionForUpgrade);
   }

   @Test
   void containersForAHostLeaveOutThoseMountedOnIt() throws Exception {
      // sc-a1 is mounted on host-11, so only sc-a2 is left; host-12 gets both, and no hosts array
      // is filled in.
      assertEquals(List.of("sc-a2"), containerIds(host.propertyProvider
            .getStorageContainersInfo(ref("HostSystem", "host-11", "vc70-guid"))));
      StorageContainerInfo[] containers = host.propertyProvider
            .getStorageContainersInfo(ref("HostSystem", "host-12", "vc70-guid"));
      assertEquals(List.of("sc-a1", "sc-a2"), containerIds(containers));
      // sc-a1 still carries its vVol datastore info when listed for host-12.
      assertEquals("sc-a1", containers[0].datastoreInfo.vvolDS.scId);
      assertNull(containers[0].hosts);
   }

   @Test
   void containersForADatacenterOrFolderRecordTheHostsOfTheirDatastore() throws Exception {
      StorageContainerInfo[] containers = host.propertyProvider
            .getStorageContainersInfo(ref("Datacenter", "datacenter-1", "vc70-guid"));
      assertEquals(List.of("sc-a1", "sc-a2"), containerIds(containers));
      // sc-a1's datastore is mounted on host-11 only, and its providers are listed vp-array first,
      // the reverse of their order in the provider list.
      assertArrayEquals(new ManagedObjectReference[] {ref("HostSystem", "host-11", "vc70-guid")},
            containers[0].hosts);
      assertEquals(List.of("vp-array", "vp-legacy"), Arrays.stream(containers[0].providerInfo)
            .map(p -> p.uid).collect(Collectors.toList()));
      assertEquals("array-a1", containers[0].storageArray[0].uuid);
      // sc-a2 has no datastore, so both its hosts and its datastoreInfo stay null.
      assertNull(containers[1].hosts);
      assertNull(containers[1].datastoreInfo);

      // The VC's root folder gives the same containers, in the same order, as the datacenter.
      assertArrayEquals(containers, host.propertyProvider.getStorageContainersInfo(folder("vc70-guid")));
   }

   @Test
   void vvolDatastoreStorageContainer() throws Exception {
      // datastore-11 is backed by sc-a1 with two providers and array-a1.
      StorageContainerInfo container = host.propertyProvider.getVvolDatastoreStorageContainerInfo(
            ref("Datastore", "datastore-11", "vc70-guid"));
      assertEquals("sc-a1", container.storageContainer.uuid);
      assertEquals(2, container.providerInfo.length);
      assertEquals("array-a1", container.storageArray[0].uuid);

      // datastore-12 gives null, not an error.
      assertNull(host.propertyProvider.getVvolDatastoreStorageContainerInfo(
            ref("Datastore", "datastore-12", "vc70-guid")));
   }
}
