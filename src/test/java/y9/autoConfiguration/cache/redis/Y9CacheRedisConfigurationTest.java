/*
 * Integration tests that start the example application with Spring Boot against a local Redis
 * server and check the Redis cache feature: the on/off switch, key prefixing and week-long expiry,
 * the keys of a woven @Cacheable method, cache-specific connection settings and their fallback,
 * and an application-supplied template. start() clears Redis and opens one shared context, which
 * most tests reuse and stop() closes. The other tests open and close contexts of their own.
 * putAndGet writes through the cache manager and then checks the raw keys with a Jedis client.
 */
package y9.autoConfiguration.cache.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

import redis.clients.jedis.Jedis;
import y9.example.ExampleApplication;
import y9.example.ExampleApplication.Finder;

/**
 * Loads the configuration as Spring Boot does, against the Redis server on localhost:6379.
 */
public class Y9CacheRedisConfigurationTest {

    private static final String ON = "y9.feature.cache.redis.enabled=true";

    private static final String LOCAL = "spring.redis.host=localhost";

    private static ConfigurableApplicationContext context;

    /**
     * One client serves all tests, so each select() in putAndGet changes the database for every
     * later Jedis call.
     */
    private static Jedis jedis = new Jedis("localhost");

    /**
     * The woven aspect keeps the cache manager of the first context with caching on, so this
     * default one (database 4) starts before any other.
     */
    @BeforeClass
    public static void start() {
        // Clearing every database first keeps putAndGet's count of exactly one "c:" key true, even
        // after earlier runs.
        jedis.flushAll();
        context = run(ON, LOCAL);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    private static ConfigurableApplicationContext run(String... properties) {
        return new SpringApplicationBuilder(ExampleApplication.class).web(false).properties(properties).run();
    }

    /** Puts "k" in cache "c", reads it back and returns the TTL of the one "c:" key in the database. */
    private static long putAndGet(ConfigurableApplicationContext ctx, int database) {
        Cache cache = ctx.getBean(CacheManager.class).getCache("c");
        cache.put("k", "v");
        assertEquals("v", cache.get("k").get());
        // keys() only sees the selected database, so the caller must pass the database its context
        // writes to.
        jedis.select(database);
        Set<byte[]> keys = jedis.keys("c:*".getBytes());
        assertEquals(1, keys.size());
        // The TTL is in seconds, and Redis answers -1 for a key without expiry.
        return jedis.ttl(keys.iterator().next());
    }

    @Test
    public void switchLoadsTheBeansOnlyWhenEnabled() {
        assertTrue(context.containsBean("cacheRedisTemplate"));
        // Without the enable property, neither bean may be defined.
        ConfigurableApplicationContext off = run(LOCAL);
        assertFalse(off.containsBean("cacheRedisTemplate"));
        assertFalse(off.containsBean("keyGenerator"));
        off.close();
    }

    @Test
    public void cacheManagerPrefixesWithCacheNameAndExpiresAfterAWeek() {
        long ttl = putAndGet(context, 4);
        // A week is 7 × 24 × 3600 = 604800 seconds, and the lower bound allows up to 100 seconds
        // to pass before ttl is read.
        assertTrue(ttl > 604700 && ttl <= 604800);
    }

    @Test
    public void wovenCacheableRunsOncePerGeneratedKey() {
        Finder finder = context.getBean(Finder.class);
        // CALLS is static and shared across tests, so only the difference from this baseline is
        // checked.
        int calls = Finder.CALLS.get();
        assertEquals("1-a", finder.find(1, "a"));
        assertEquals("1-a", finder.find(1, "a"));
        finder.find(2, null);
        assertEquals("null-2", finder.find(null, "2"));
        // Three body runs: (1,"a") once, because its repeat is cached, then (2,null) and
        // (null,"2"), whose keys "2:" and ":2" differ.
        assertEquals(calls + 3, Finder.CALLS.get());
        Cache cache = context.getBean(CacheManager.class).getCache("example");
        String prefix = Finder.class.getName() + ":find:";
        assertEquals("1-a", cache.get(prefix + "1:a").get());
        assertEquals("2-null", cache.get(prefix + "2:").get());
    }

    @Test
    public void cacheConnectionSettingsComeFirstAndFallBack() {
        // A host under .invalid never resolves, so a working cache proves the spring.cache.redis
        // settings were used.
        ConfigurableApplicationContext own = run(ON, "spring.redis.host=unknown.invalid",
            "spring.cache.redis.host=localhost", "spring.cache.redis.database=5");
        putAndGet(own, 5);
        own.close();
        // A blank cache host falls back to spring.redis.host, while the cache database setting
        // still applies.
        ConfigurableApplicationContext blank = run(ON, LOCAL, "spring.cache.redis.host=", "spring.cache.redis.database=6");
        putAndGet(blank, 6);
        blank.close();
    }

    @Test
    public void applicationsOwnCacheRedisTemplateIsUsed() {
        ConfigurableApplicationContext ctx = new SpringApplicationBuilder(ExampleApplication.class, OwnTemplate.class)
            .web(false).properties(ON, LOCAL).run();
        // The own template uses the shared factory, which is on the default database 0.
        putAndGet(ctx, 0);
        ctx.close();
    }

    /**
     * An application's own cacheRedisTemplate, on the shared connection (database 0).
     */
    @Configuration
    static class OwnTemplate {

        @Bean
        public RedisTemplate<Object, Object> cacheRedisTemplate(RedisConnectionFactory factory) {
            RedisTemplate<Object, Object> template = new RedisTemplate<Object, Object>();
            template.setConnectionFactory(factory);
            return template;
        }
    }
}
