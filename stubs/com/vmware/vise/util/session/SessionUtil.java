// Stand-in for the platform's client sessions: a current client, data and lock objects per client,
// and a session end that tells the registered listeners and then drops that client's data.
package com.vmware.vise.util.session;

import com.vmware.vise.security.ClientSessionEndListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSession;

public class SessionUtil {

   private static final Map<String, Map<String, Object>> _clientData = new ConcurrentHashMap<>();

   private static final List<ClientSessionEndListener> _listeners = new CopyOnWriteArrayList<>();

   private static final String _currentClientId = "client-1";

   public static String getCurrentClientId() {
      return _currentClientId;
   }

   private static Map<String, Object> clientData(String clientId) {
      return _clientData.computeIfAbsent(clientId, id -> new ConcurrentHashMap<>());
   }

   public static Object getData(String key) {
      return getData(key, _currentClientId);
   }

   public static Object getData(String key, String clientId) {
      return clientData(clientId).get(key);
   }

   public static void setData(String key, Object value) {
      clientData(_currentClientId).put(key, value);
   }

   /**
    * One lock object per client and key; the session argument stands for the current client.
    */
   public static Object getSyncObject(String key, HttpSession session) {
      return clientData(_currentClientId).computeIfAbsent("lock:" + key, k -> new Object());
   }

   public static void addClientSessionEndListener(ClientSessionEndListener listener) {
      _listeners.add(listener);
   }

   public static void endSession(String clientId) {
      for (ClientSessionEndListener listener : _listeners) {
         listener.sessionEnded(clientId);
      }
      _clientData.remove(clientId);
   }

   /**
    * Drops every client's data and listener, as when the platform starts.
    */
   public static void reset() {
      _clientData.clear();
      _listeners.clear();
   }
}
