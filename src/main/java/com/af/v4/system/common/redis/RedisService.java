package com.af.v4.system.common.redis;

import com.af.v4.system.common.core.exception.ServiceException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.redisson.api.RBucket;
import org.redisson.api.RLock;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RedisService {

    private final static Logger LOGGER = LoggerFactory.getLogger(RedisService.class);
    private final RedissonClient REDISSON_CLIENT;

    public RedisService(RedissonClient REDISSON_CLIENT) {
        this.REDISSON_CLIENT = REDISSON_CLIENT;
    }

    /**
     * description:
     * 缓存基本的对象
     *
     * @param key   ：缓存的键值
     * @param value ：缓存的值
     */
    public <T> void set(final String key, final T value) {

        set(key, value, -1);

    }

    /**
     * description:
     * 缓存基本的对象
     *
     * @param key        ：缓存的键值
     * @param value      ：缓存的值
     * @param timeoutSec ：时间(秒)
     */
    public <T> void set(final String key, final T value, long timeoutSec) {
        RBucket<T> rBucket = REDISSON_CLIENT.getBucket(key, JsonJacksonCodec.INSTANCE);
        // Zero or negative means no expiry.
        if (timeoutSec > 0) {
            rBucket.set(value, timeoutSec, TimeUnit.SECONDS);
        } else {
            rBucket.set(value);
        }
    }

    public <T> void setHash(final String hashKey, final Map<String, T> value) {
        setHash(hashKey, value, -1);
    }

    /**
     * 设置hash
     *
     * @param hashKey    key
     * @param value      值
     * @param timeoutSec 到期时间(秒) -1为不过期
     * @param <T>        T
     */
    public <T> void setHash(final String hashKey, final Map<String, T> value, long timeoutSec) {
        // Hash entries use the client's default codec, not the JsonJacksonCodec used by set and
        // get. Read them back only through the hash methods.
        final RMap<String, T> rMap = REDISSON_CLIENT.getMap(hashKey);
        // Merges into the existing hash; fields not in value stay.
        rMap.putAll(value);
        // The TTL covers the whole hash and restarts on every timed call. A call without a timeout
        // leaves any existing TTL in place.
        if (timeoutSec > 0) {
            rMap.expire(Duration.ofSeconds(timeoutSec));
        }
    }

    public JSONObject getHash(final String hashKey) {
        // A missing hash gives an empty JSONObject.
        return new JSONObject(REDISSON_CLIENT.getMap(hashKey));
    }

    /**
     * 获取Hash中的数据
     *
     * @param hashKey hash的key
     * @param key     Hash内数据的key
     * @return Hash中的object
     */
    public <T> T getHash(final String hashKey, final String key) {
        RMap<String, T> map = REDISSON_CLIENT.getMap(hashKey);
        return map.get(key);
    }

    /**
     * 插入hash数据
     *
     * @param hashKey hash缓存的对应key
     * @param key     Hash内数据的key
     * @param value   Hash内数据的值
     */
    public <T> void setHashKey(final String hashKey, final String key, final T value) {
        final RMap<String, T> map = REDISSON_CLIENT.getMap(hashKey);
        map.put(key, value);
    }


    /**
     * 删除Hash中缓存的数据
     *
     * @param hashKey hash对应的key
     * @param key     Hash内数据的key
     */
    public void deleteHashKey(final String hashKey, final String key) {
        REDISSON_CLIENT.getMap(hashKey).remove(key);
    }

    /**
     * 判断Hash中是否存在相应的数据
     *
     * @param hashKey Hash对应的key
     * @param key     Hash内数据的key
     */
    public Boolean hasHashKey(final String hashKey, final String key) {
        return REDISSON_CLIENT.getMap(hashKey).containsKey(key);
    }

    /**
     * 仅提供总入口, 执行主业务
     *
     * @param key      锁住的 key, 前缀 "LOCK-" 会自动带上
     * @param runnable 业务项
     */
    public void lock(String key, Runnable runnable) {
        // Waits 10 seconds for the lock and holds it for at most 20 seconds.
        lock(key, 10, 20, runnable);
    }

    public void lock(String key, Integer waitTime, Integer leaseTime, Runnable runnable) {
        RLock lock = REDISSON_CLIENT.getLock("LOCK-" + key);
        boolean isLock = false;
        try {
            // Waits up to waitTime seconds. The lock frees itself after leaseTime seconds even if
            // the task is still running.
            isLock = lock.tryLock(waitTime, leaseTime, TimeUnit.SECONDS);
            if (isLock) {
                runnable.success();
            } else {
                // Thrown when no lock is got within waitTime. The finally block still runs but
                // finds nothing to release.
                throw new ServiceException("修改失败，该数据受锁保护中。");
            }
        } catch (InterruptedException e) {
            LOGGER.error("锁" + lock.getName() + "获取失败");
            e.printStackTrace();
            Thread.currentThread().interrupt();
            throw new ServiceException("锁" + lock.getName() + "获取失败");
        } finally {
            // Lock may be unheld here: tryLock failed or was interrupted, or the lease ran out while
            // the task ran. Unlocking it would throw IllegalMonitorStateException.
            if (isLock && lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * description:
     * 获得缓存的基本对象.
     *
     * @param key ：缓存键值
     * @return object cache is not exist value is null; cache is exist value is object;
     */
    public <T> T get(final String key) {
        final RBucket<T> bucket = REDISSON_CLIENT.getBucket(key, JsonJacksonCodec.INSTANCE);
        return bucket.get();
    }

    /**
     * description:
     * 判断是否有该对象的缓存
     *
     * @param key key
     */
    public boolean hasKey(final String key) {
        return REDISSON_CLIENT.getBucket(key, JsonJacksonCodec.INSTANCE).isExists();
    }

    /**
     * description:
     * 删除单个缓存对象:
     *
     * @param key : 缓存键值
     */
    public void delete(final String key) {
        REDISSON_CLIENT.getBucket(key, JsonJacksonCodec.INSTANCE).delete();
    }

    /**
     * description:
     * 删除多个缓存对象
     *
     * @param keys key
     */
    public void deleteList(final Iterable<String> keys) {
        keys.forEach(this::delete);
    }

    /**
     * description:
     * 删除多个缓存对象
     *
     * @param keys key
     */
    public void deleteList(final JSONObject keys) {
        // Only the key names are deleted; their values are ignored.
        deleteList(new ArrayList<>(keys.keySet()));
    }

    /**
     * Inside this class this shadows java.lang.Runnable.
     */
    @FunctionalInterface
    public interface Runnable {
        /**
         * 获取锁后执行的业务
         */
        void success();
    }

}
