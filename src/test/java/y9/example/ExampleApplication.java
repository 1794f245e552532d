package y9.example;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Example application: turns the Redis cache on and calls one cached method with a few arguments.
 */
@SpringBootApplication
public class ExampleApplication {

    /**
     * A service whose cached method counts how many times its body really runs.
     */
    @Service
    public static class Finder {

        /**
         * Static, so the count survives across contexts and callers read a baseline first.
         */
        public static final AtomicInteger CALLS = new AtomicInteger();

        /**
         * The "keyGenerator" bean exists only when y9.feature.cache.redis.enabled is true.
         */
        @Cacheable(cacheNames = "example", keyGenerator = "keyGenerator")
        public String find(Integer id, String name) {
            CALLS.incrementAndGet();
            return id + "-" + name;
        }
    }

    public static void main(String[] args) {
        ConfigurableApplicationContext ctx = new SpringApplicationBuilder(ExampleApplication.class)
            .properties("y9.feature.cache.redis.enabled=true", "spring.redis.host=localhost").run(args);
        Finder finder = ctx.getBean(Finder.class);
        System.out.println(finder.find(1, "a"));
        System.out.println(finder.find(2, "b"));
        // This repeat is served from the cache, so the body runs 3 times for these 4 calls.
        System.out.println(finder.find(1, "a"));
        System.out.println(finder.find(3, null));
        System.out.println("body ran " + Finder.CALLS.get() + " times for 4 calls");
        ctx.close();
    }
}
