/*
 * Tests the MultiInstanceInvalidationService binder interface across a parcel round trip. Service
 * implements the stub with a client list and a call log, RemoteBinder forces every call through
 * transact, and the test drives the generated proxy. Client ids are 1-based positions in the
 * registration list, and a broadcast reaches every client except the sender.
 */
package room.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiInstanceInvalidationServiceTest {
    /** The service side; it hands out client ids and tells other clients of invalidated tables. */
    static class Service extends MultiInstanceInvalidationService.Stub {
        /**
         * Position i holds the client with id i + 1. unregister only logs and never removes, so
         * ids are never reused here.
         */
        final List<MultiInstanceInvalidationCallback> clients = new ArrayList<>();
        final List<String> log = new ArrayList<>();

        @Override
        public int register(MultiInstanceInvalidationCallback callback, String name) {
            clients.add(callback);
            log.add("register " + name);
            // Returns the new size, so the first client gets 1 and the second gets 2.
            return clients.size();
        }

        @Override
        public void unregister(MultiInstanceInvalidationCallback callback, int clientId) {
            log.add("unregister " + clientId + (callback != null ? " with callback" : ""));
        }

        @Override
        public void broadcastInvalidation(int clientId, String[] tables) throws RemoteException {
            // The sender is skipped by its id: with ids 1 and 2, a broadcast from 2 calls only
            // clients.get(0).
            for (int i = 0; i < clients.size(); i++)
                if (i + 1 != clientId) clients.get(i).onInvalidated(tables);
        }
    }

    /** Passes each call through a parcel round trip, as a binder to another process would. */
    static class RemoteBinder extends Binder {
        final Binder target;

        RemoteBinder(Binder target) {
            this.target = target;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // Returning null makes asInterface build a proxy instead of handing back the local
            // object, so every call is marshalled into parcels.
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The proxy has just written the parcel, leaving its position at the end. Rewinding
            // lets the target's onTransact read the arguments from the start.
            data.setDataPosition(0);
            return target.transact(code, data, reply, flags);
        }
    }

    @Test
    public void proxyRegistersBroadcastsAndUnregisters() throws Exception {
        Service service = new Service();
        // The proxy talks only to RemoteBinder, which forwards each transaction to service.
        MultiInstanceInvalidationService proxy = MultiInstanceInvalidationService.Stub.asInterface(new RemoteBinder(service));
        final List<String> received = new ArrayList<>();
        MultiInstanceInvalidationCallback other = new MultiInstanceInvalidationCallback.Stub() {
            @Override
            public void onInvalidated(String[] tables) {
                for (String t : tables) received.add(t);
            }
        };
        MultiInstanceInvalidationCallback mine = new MultiInstanceInvalidationCallback.Stub() {
            @Override
            public void onInvalidated(String[] tables) {
                // This callback is registered as the sender, so it must never be called; its
                // marker string would break the array assert.
                received.add("wrong client");
            }
        };
        assertEquals(1, proxy.register(other, "db"));
        int myId = proxy.register(mine, "db");
        assertEquals(2, myId);
        proxy.broadcastInvalidation(myId, new String[] {"books", "marks"});
        assertArrayEquals(new String[] {"books", "marks"}, received.toArray());
        proxy.unregister(mine, myId);
        // Index 2 follows the two register entries. The text shows that both the id and a non-null
        // callback crossed the parcel.
        assertEquals("unregister 2 with callback", service.log.get(2));
        assertNotNull(proxy.asBinder());
    }
}
