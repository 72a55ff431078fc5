/*
 * Checks that RoomInfo keeps client users in insertion order with no duplicates, ignores removing
 * an unknown name, and hands out a list that is separate from its own.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class RoomInfoTest {
    @Test
    public void clientUsersHaveNoDuplicatesAndAreCopiedOut() {
        RoomInfo room = new RoomInfo();
        room.addClientUser("a");
        room.addClientUser("b");
        room.addClientUser("a");
        room.removeClientUser("missing");
        Vector<String> users = room.getClientUserList();
        assertEquals(Arrays.asList("a", "b"), users);

        // Clearing the returned vector must not touch the room, because the next read still finds
        // "b" after "a" is removed.
        users.clear();
        room.removeClientUser("a");
        assertEquals(Arrays.asList("b"), room.getClientUserList());
        room.removeClientUserAll();
        assertTrue(room.getClientUserList().isEmpty());
    }
}
