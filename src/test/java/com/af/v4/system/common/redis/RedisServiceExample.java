/*
 * Builds a single-server Redisson client and runs RedisService inside a Spring context that is
 * given that client as a bean.
 */
package com.af.v4.system.common.redis;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Stores args[1] under key args[0] through RedisService, as a Spring application wires it, and prints it back.
 */
public class RedisServiceExample {

    static RedissonClient createClient() {
        Config config = new Config();
        // The address comes from the redis.address system property and defaults to a local server;
        // RedisServiceTest reuses this method for its own client.
        config.useSingleServer().setAddress(System.getProperty("redis.address", "redis://127.0.0.1:6379"));
        return Redisson.create(config);
    }

    public static void main(String[] args) {
        RedissonClient client = createClient();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // The client is registered before RedisService, so refresh can supply it when it
            // creates the service.
            context.registerBean(RedissonClient.class, () -> client);
            context.register(RedisService.class);
            context.refresh();
            RedisService redisService = context.getBean(RedisService.class);
            redisService.set(args[0], args[1]);
            String value = redisService.get(args[0]);
            System.out.println(value);
        } finally {
            // The client is created outside the context, so it is shut down here even when a step
            // inside the try throws.
            client.shutdown();
        }
    }
}
