/*
 * Checks the persistent publish state that hands out increasing sequence numbers for each channel.
 * The state is a publish-state.json file kept beside the signing key. A caller first uses
 * requireSeqSource to make sure a seq can be obtained, then calls nextSeq, and only calls record
 * once publishing has succeeded. nextSeq on its own writes nothing.
 */
package ru.dramevia.launcher.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublishStateTest {

    @TempDir
    Path dir;

    @Test
    void seqComesFromStateBesideKeyPerChannel() throws Exception {
        // The key file never has to exist; only its directory is used to find the state file.
        Path key = dir.resolve("k.key");
        PublishState fresh = PublishState.load(key);
        assertFalse(fresh.existed());
        assertEquals(dir.resolve("publish-state.json"), fresh.file());
        // без состояния seq только явный
        assertThrows(PublisherException.class, () -> fresh.requireSeqSource(null));
        fresh.requireSeqSource(5L);
        // With no stored state, nextSeq returns the explicit 5, and record persists it together
        // with the version.
        fresh.record("launcher", fresh.nextSeq("launcher", 5L), "0.4.0");

        PublishState again = PublishState.load(key);
        assertTrue(again.existed());
        again.requireSeqSource(null);
        assertEquals("0.4.0", again.lastVersion("launcher"));
        // With no explicit value, the result is the stored 5 plus 1.
        assertEquals(6, again.nextSeq("launcher", null));
        // A larger explicit seq takes precedence over stored+1.
        assertEquals(9, again.nextSeq("launcher", 9L));
        // не больше прежнего — клиенты сочли бы откатом
        assertThrows(PublisherException.class, () -> again.nextSeq("launcher", 5L));
        // каналы независимы
        assertEquals(1, again.nextSeq("servers", null));
        // A channel that has never been recorded has no last version and starts at seq 1.
        assertNull(again.lastVersion("servers"));
        again.record("servers", 1, null);
        // The 9 requested earlier was never recorded, so the reload still gives 5+1.
        assertEquals(6, PublishState.load(key).nextSeq("launcher", null));
        assertEquals(2, PublishState.load(key).nextSeq("servers", null));
    }

    @Test
    void damagedStateIsAnErrorNotAReset() throws Exception {
        // A non-numeric seq makes load fail instead of being treated as a missing state, and the
        // message points the user to --seq.
        Files.writeString(dir.resolve("publish-state.json"), "{\"launcher\": {\"seq\": \"x\"}}");
        PublisherException e = assertThrows(PublisherException.class, () -> PublishState.load(dir.resolve("k.key")));
        assertTrue(e.getMessage().contains("--seq"), e.getMessage());
    }
}
