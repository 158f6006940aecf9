/*
 * Exercises RedisService against a live Redis server and checks the results both through the
 * service and directly through the underlying Redisson client. One client and one service are
 * shared by all tests; they are created once before the tests and shut down after them. Every key
 * carries a per-run prefix, so cleanup removes only this run's data. The tests cover plain values
 * with and without expiry, key deletion, hash storage, and how the lock helper runs, releases,
 * refuses and reacts to interruption.
 */
package com.af.v4.system.common.redis;

import static org.junit.jupiter.api.Assertions.*;

import com.af.v4.system.common.core.exception.ServiceException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;

class RedisServiceTest {

    /**
     * The random UUID keeps keys from separate runs on a shared server apart.
     */
    private static final String PREFIX = "RedisServiceTest-" + UUID.randomUUID() + "-";
    private static RedissonClient client;
    private static RedisService redisService;

    @BeforeAll
    static void connect() {
        client = RedisServiceExample.createClient();
        redisService = new RedisService(client);
    }

    @AfterAll
    static void disconnect() {
        // The leading wildcard also matches lock keys, which put "LOCK-" before the prefix.
        client.getKeys().deleteByPattern("*" + PREFIX + "*");
        client.shutdown();
    }

    @Test
    void setAndGetWithAndWithoutExpiry() {
        Map<String, Object> value = new HashMap<>(Map.of("name", "a", "count", 3));
        redisService.set(PREFIX + "plain", value);
        assertEquals(value, redisService.get(PREFIX + "plain"));
        // In Redisson, a remaining time of -1 means the key exists and has no expiry.
        assertEquals(-1, client.getBucket(PREFIX + "plain").remainTimeToLive());

        redisService.set(PREFIX + "timed", "v", 60);
        long ttl = client.getBucket(PREFIX + "timed").remainTimeToLive();
        // The time is in milliseconds, so an expiry of 60 seconds gives at most 60000.
        assertTrue(ttl > 0 && ttl <= 60_000, "ttl " + ttl);
        // An expiry of 0 removes the earlier expiry rather than making the key expire at once.
        redisService.set(PREFIX + "timed", "v", 0);
        assertEquals(-1, client.getBucket(PREFIX + "timed").remainTimeToLive());

        assertNull(redisService.get(PREFIX + "missing"));
    }

    @Test
    void hasKeyDeleteAndDeleteList() {
        for (String key : List.of("a", "b", "c", "kept")) {
            redisService.set(PREFIX + key, key);
        }
        redisService.delete(PREFIX + "a");
        assertFalse(redisService.hasKey(PREFIX + "a"));
        redisService.deleteList(List.of(PREFIX + "b"));
        assertFalse(redisService.hasKey(PREFIX + "b"));
        // Only the JSONObject's keys are deleted; its value "kept" is not treated as a key.
        redisService.deleteList(new JSONObject().put(PREFIX + "c", PREFIX + "kept"));
        assertFalse(redisService.hasKey(PREFIX + "c"));
        assertTrue(redisService.hasKey(PREFIX + "kept"));
    }

    @Test
    void setHashMergesAndExpiresWholeHash() {
        String hash = PREFIX + "hash";
        redisService.setHash(hash, Map.of("a", 1));
        // The expiry passed here covers the whole hash, including field "a" from the call without
        // one.
        redisService.setHash(hash, Map.of("b", "two"), 60);
        JSONObject all = redisService.getHash(hash);
        assertEquals(1, all.get("a"));
        assertEquals("two", all.get("b"));
        assertEquals((Integer) 1, redisService.<Integer>getHash(hash, "a"));
        assertTrue(client.getMap(hash).remainTimeToLive() > 0);

        // A hash that does not exist comes back as an empty JSONObject, not null.
        assertTrue(redisService.getHash(PREFIX + "missingHash").isEmpty());
    }

    @Test
    void editHashFields() {
        String hash = PREFIX + "fields";
        redisService.setHashKey(hash, "f", "v");
        assertTrue(redisService.hasHashKey(hash, "f"));
        assertEquals("v", redisService.getHash(hash, "f"));
        redisService.deleteHashKey(hash, "f");
        assertFalse(redisService.hasHashKey(hash, "f"));
    }

    @Test
    void lockRunsTaskAndReleases() {
        AtomicInteger runs = new AtomicInteger();
        redisService.lock(PREFIX + "job", runs::incrementAndGet);
        assertEquals(1, runs.get());
        // The lock name is the key with "LOCK-" in front, and it must be free once the task
        // returns.
        assertFalse(client.getLock("LOCK-" + PREFIX + "job").isLocked());
    }

    @Test
    void lockRefusedWhileAnotherHolds() throws InterruptedException {
        RLock held = client.getLock("LOCK-" + PREFIX + "busy");
        // Redisson locks belong to a thread, so taking this one on another thread stops the test
        // thread from simply reentering it.
        Thread holder = new Thread(() -> held.lock(20, TimeUnit.SECONDS));
        holder.start();
        holder.join();
        AtomicInteger runs = new AtomicInteger();
        ServiceException e = assertThrows(ServiceException.class,
                () -> redisService.lock(PREFIX + "busy", 1, 5, runs::incrementAndGet));
        assertEquals("修改失败，该数据受锁保护中。", e.getMessage());
        assertEquals(0, runs.get());

        AtomicReference<RuntimeException> thrown = new AtomicReference<>();
        AtomicBoolean interrupted = new AtomicBoolean();
        Thread waiter = new Thread(() -> {
            try {
                redisService.lock(PREFIX + "busy", 10, 5, runs::incrementAndGet);
            } catch (RuntimeException ex) {
                thrown.set(ex);
            }
            interrupted.set(Thread.currentThread().isInterrupted());
        });
        waiter.start();
        // The loop waits until the waiter is blocked in a timed wait, so the interrupt lands while
        // it waits for the lock and not before it calls lock.
        while (waiter.isAlive() && waiter.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        waiter.interrupt();
        waiter.join();
        assertInstanceOf(ServiceException.class, thrown.get());
        // The waiter sees its interrupt flag still set after catching the ServiceException.
        assertTrue(interrupted.get());
        assertEquals(0, runs.get());
        // The holder thread has ended while still owning the lock, so an ordinary unlock from this
        // thread would not release it.
        held.forceUnlock();
    }
}
