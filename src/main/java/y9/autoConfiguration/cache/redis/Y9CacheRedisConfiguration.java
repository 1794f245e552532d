/*
 * Turns on Spring caching backed by Redis when y9.feature.cache.redis.enabled is "true". The
 * cacheRedisTemplate bean gets its connections from cacheConnectionFactory, which reads
 * spring.cache.redis.* settings and falls back to spring.redis.* for host and password.
 * cacheManager wraps that template with a one-week default expiry and cache-name key prefixes, and
 * keyGenerator joins class, method and arguments with colons. The built factory is kept in a field
 * so that destroy can close its pool when the context shuts down.
 */
package y9.autoConfiguration.cache.redis;

import java.lang.reflect.Method;
import java.net.UnknownHostException;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;

import redis.clients.jedis.JedisPoolConfig;

/**
 * In ASPECTJ mode the cache annotations work only where AspectJ weaving is set up, not through
 * Spring proxies.
 */
@Configuration
@EnableCaching(proxyTargetClass = true, mode = AdviceMode.ASPECTJ)
@ConditionalOnProperty(name = "y9.feature.cache.redis.enabled", havingValue = "true")
public class Y9CacheRedisConfiguration implements DisposableBean {

    @Autowired
    RedisProperties redisProperties;

    /**
     * Every connection and pool setting in cacheConnectionFactory is read from here.
     */
    @Autowired
    private Environment environment;

    /**
     * Holds the factory from the latest cacheConnectionFactory call, and destroy closes only this
     * one.
     */
    private JedisConnectionFactory cacheConnectionFactory;

    /**
     * 基于cacheRedisTemplate的缓存管理器，使用缓存名作为key前缀
     *
     * @return the cache manager
     */
    @Bean
    public CacheManager cacheManager(@Qualifier("cacheRedisTemplate") RedisTemplate<Object, Object> cacheRedisTemplate) {
        RedisCacheManager redisCacheManager = new RedisCacheManager(cacheRedisTemplate);
        redisCacheManager.setDefaultExpiration(604800L); // 默认的缓存失效时间(秒)，此处设置为一周
        // With prefixes on, each key is stored under its cache name, so two caches can use the
        // same generated key without overwriting each other.
        redisCacheManager.setUsePrefix(true);
        return redisCacheManager;
    }

    /**
     * 自定义的缓存key的生成策略：类名:方法名:各参数，以冒号分隔，空参数留空位
     */
    @Bean
    public KeyGenerator keyGenerator() {
        return new KeyGenerator() {
            @Override
            public Object generate(Object target, Method method, Object... params) {
                StringBuilder sb = new StringBuilder();
                sb.append(target.getClass().getName() + ":");
                sb.append(method.getName() + ":");
                // Each parameter adds its text and a colon, so a call with no parameters yields
                // "class:method:" before trimming.
                for (Object param : params) {
                    if (param != null) {
                        sb.append(param.toString());
                    }
                    sb.append(":");
                }
                // Dropping the last character removes the trailing colon. The builder always holds
                // at least "class:method:", so the length is never zero. A null param leaves its
                // slot empty, so (5, null) gives "com.A:find:5:" and (null, 5) "com.A:find::5" for
                // class com.A and method find.
                return sb.substring(0, sb.length() - 1);
            }
        };

    }

    /**
     * A new pool and factory are built on every call; the last one is released when the context
     * closes.
     */
    public RedisConnectionFactory cacheConnectionFactory() {
        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        // Defaults are maxIdle 8 and minIdle 0, and maxWait -1 lets a borrower wait with no time
        // limit when the pool is exhausted.
        jedisPoolConfig.setMaxIdle(environment.getProperty("spring.redis.pool.maxIdle", Integer.class, 8));
        int maxWait = environment.getProperty("spring.redis.pool.maxWait", Integer.class, -1);
        jedisPoolConfig.setMaxWaitMillis(maxWait);
        jedisPoolConfig.setMinIdle(environment.getProperty("spring.redis.pool.minIdle", Integer.class, 0));
        // Connections are checked when borrowed and while idle, so dead ones are dropped before
        // use, but not when they are returned.
        jedisPoolConfig.setTestOnBorrow(true);
        jedisPoolConfig.setTestOnReturn(false);
        jedisPoolConfig.setTestWhileIdle(true);

        JedisConnectionFactory jedisConnectionFactory = new JedisConnectionFactory();
        jedisConnectionFactory.setPoolConfig(jedisPoolConfig);
        // The database is 4 unless spring.cache.redis.database is set, and it has no fallback to
        // spring.redis.
        int cacheDatabase = environment.getProperty("spring.cache.redis.database", Integer.class, 4);
        jedisConnectionFactory.setDatabase(cacheDatabase);
        String host = environment.getProperty("spring.cache.redis.host");
        // A missing or empty cache host falls back to spring.redis.host, and if both are missing
        // the host stays null.
        if (StringUtils.isEmpty(host)) {
            host = environment.getProperty("spring.redis.host");
        }
        jedisConnectionFactory.setHostName(host);
        String cachePassword = environment.getProperty("spring.cache.redis.password");
        if (StringUtils.isEmpty(cachePassword)) {
            cachePassword = environment.getProperty("spring.redis.password");
        }
        jedisConnectionFactory.setPassword(cachePassword);
        // Port and timeout come only from the cache keys, defaulting to 6379 and 3000
        // milliseconds.
        int cachePort = environment.getProperty("spring.cache.redis.port", Integer.class, 6379);
        jedisConnectionFactory.setPort(cachePort);
        int cacheTimeout = environment.getProperty("spring.cache.redis.timeout", Integer.class, 3000);
        jedisConnectionFactory.setTimeout(cacheTimeout);
        // The factory is not registered as a bean, so the container never initializes it. This
        // call builds the pool from the settings above.
        jedisConnectionFactory.afterPropertiesSet();
        // Keeping the reference lets destroy close the pool later.
        cacheConnectionFactory = jedisConnectionFactory;
        return jedisConnectionFactory;
    }

    /**
     * Closes the pool of the cache's own connection, which Spring does not manage.
     */
    @Override
    public void destroy() {
        // The field is null if no factory was ever built, for example when another
        // cacheRedisTemplate bean was defined.
        if (cacheConnectionFactory != null) {
            cacheConnectionFactory.destroy();
        }
    }

    /**
     * 操作Redis的Template
     *
     * @param redisConnectionFactory
     *            the redis connection factory
     * @return the redis template
     * @throws UnknownHostException
     *             the unknown host exception
     */
    @Bean
    @ConditionalOnMissingBean(name = "cacheRedisTemplate")
    public RedisTemplate<Object, Object> cacheRedisTemplate(RedisConnectionFactory redisConnectionFactory)
        throws UnknownHostException {
        RedisTemplate<Object, Object> template = new RedisTemplate<Object, Object>();
        // The template connects to the cache-specific Redis settings, so cached data can sit on a
        // different host or database from other Redis use.
        template.setConnectionFactory(cacheConnectionFactory());
        return template;
    }
}
