// Stand-in for the platform's sidecar: a local URL that leads to a remote endpoint.
package com.vmware.vise.util.sidecar;

import java.net.URI;

public class SidecarUrlService {

   private static final String SIDECAR_URL = "http://localhost:1080/external-";

   public enum CertificateAuthority {
      VECS
   }

   /**
    * http://localhost:1080/external-vecs/https/host/port/path for https://host:port/path.
    */
   public URI createSidecarUrl(URI url, CertificateAuthority certificateAuthority) {
      int port = url.getPort() == -1 ? 443 : url.getPort();
      return URI.create(SIDECAR_URL + certificateAuthority.name().toLowerCase() + "/"
            + url.getScheme() + "/" + url.getHost() + "/" + port + url.getPath());
   }

   /**
    * The endpoint a sidecar URL leads to; any other URL leads to itself.
    */
   public static URI getTargetUrl(URI url) {
      if (!url.toString().startsWith(SIDECAR_URL)) {
         return url;
      }
      String[] parts = url.getPath().split("/", 6);
      return URI.create(parts[2] + "://" + parts[3] + ":" + parts[4] + "/" + parts[5]);
   }
}
