/*
 * Builds the Spring beans for outbound HTTP proxying: one pooled connection manager sized from
 * properties, an HttpClient that leases from that pool, the header, key, session, security and
 * caching interceptors, and two Quartz jobs with their triggers. Every setting is read with
 * getRequiredProperty, so a missing or unconvertible property stops context startup. Beans made
 * here are injected back into this class's own fields: the pool feeds the client and the idle
 * monitor, the monitor and the caching interceptor become job targets, and each job factory's
 * JobDetail is attached to its trigger.
 */
package com.landetia.wx.proxy;

import com.landetia.wx.proxy.server.FixedKeyInterceptor;
import com.landetia.wx.proxy.server.IdleConnectionMonitorJob;
import com.landetia.wx.proxy.server.KeepAliveStrategy;
import com.landetia.wx.proxy.server.ProxyInterceptor;
import com.landetia.wx.proxy.server.QueryCachingInterceptor;
import com.landetia.wx.proxy.server.SecurityFilterInterceptor;
import com.landetia.wx.proxy.server.StripHeadersInterceptor;
import com.landetia.wx.proxy.server.UserAnonymousSessionInterceptor;
import com.landetia.wx.proxy.server.UserSessionInterceptor;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.quartz.MethodInvokingJobDetailFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

/**
 * Spring configuration for HTTP connection management classes.
 */
@Configuration
public class WxSpringHttpConnectionConfig
{
    // ****************************************************************************************************************
    // ** Static Members

    private static final String HTTP_CLIENT_CONNECTION_MANAGER_DEFAULT_MAX_PER_ROUTE = "wxproxy.http.client.connection.manager.default.max.per.route";
    /**
     * Each key below is read as required; this class supplies no default for any of them.
     */
    private static final String HTTP_CLIENT_CONNECTION_MANAGER_MAX_TOTAL = "wxproxy.http.client.connection.manager.max.total";
    private static final String HTTP_CLIENT_CONNECTION_MONITOR_MAX_IDLE = "wxproxy.http.client.connection.monitor.max.idle";
    private static final String HTTP_CLIENT_DEFAULT_TIMEOUT = "wxproxy.http.client.default.timeout";

    /**
     * Header name lists, separated by commas with optional whitespace around them.
     */
    private static final String INTERCEPTOR_STRIP_HEADERS_BEFORE = "wxproxy.interceptor.strip.headers.before";
    private static final String INTERCEPTOR_STRIP_HEADERS_AFTER = "wxproxy.interceptor.strip.headers.after";
    private static final String INTERCEPTOR_QUERY_CACHING_CASE_SENSITIVE = "wxproxy.interceptor.query.caching.case.sensitive";
    private static final String INTERCEPTOR_QUERY_CACHING_ORDER_SENSITIVE = "wxproxy.interceptor.query.caching.order.sensitive";
    private static final String INTERCEPTOR_QUERY_CACHING_MAX_TTL = "wxproxy.interceptor.query.caching.max.ttl";
    private static final String INTERCEPTOR_QUERY_CACHING_MAX_ENTRIES = "wxproxy.interceptor.query.caching.max.entries";
    private static final String INTERCEPTOR_QUERY_CACHING_MAX_ENTRY_SIZE_BYTES = "wxproxy.interceptor.query.caching.max.entry.size.bytes";
    /**
     * Handed to FixedKeyInterceptor as one unparsed string.
     */
    private static final String INTERCEPTOR_FIXED_KEY_VALUE_PAIRS = "wxproxy.interceptor.fixed.key_value.pairs";
    
    /**
     * Start delays and repeat intervals go to SimpleTriggerFactoryBean, which counts them in
     * milliseconds.
     */
    private static final String QUARTZ_HTTP_IDLE_CONNECTION_TRIGGER_START_DELAY = "wxproxy.quartz.http.idle.connection.trigger.start.delay";
    private static final String QUARTZ_HTTP_IDLE_CONNECTION_TRIGGER_REPEAT_INTERVAL = "wxproxy.quartz.http.idle.connection.trigger.repeat.interval";
    private static final String QUARTZ_HTTP_CACHE_EXPIRE_TRIGGER_START_DELAY = "wxproxy.quartz.http.cache.expire.trigger.start.delay";
    private static final String QUARTZ_HTTP_CACHE_EXPIRE_TRIGGER_REPEAT_INTERVAL = "wxproxy.quartz.http.cache.expire.trigger.repeat.interval";

    /**
     * Scheme names under which the socket factories are registered; the pool can only open
     * connections for schemes in this registry.
     */
    private static final String HTTPS_PROTOCOL = "https";
    private static final String HTTP_PROTOCOL = "http";

    /**
     * Used both as Quartz job names and as qualifiers on the job factory fields, so each must
     * equal the name of its bean method, which is the default bean name.
     */
    private static final String HTTP_IDLE_CONNECTION_JOB = "httpIdleConnectionJob";
    private static final String HTTP_CACHE_EXPIRE_JOB = "httpCacheExpireJob";

    /**
     * Invoked by reflection on the job targets, so each must match a method on
     * IdleConnectionMonitorJob and QueryCachingInterceptor respectively.
     */
    private static final String METHOD_EXPIRE = "expire";
    private static final String METHOD_RUN = "run";
    
    /**
     * Source of the autowire-capable bean factory given to each job factory.
     */
    @Autowired
    private ApplicationContext applicationContext;
    
    @Autowired
    private Environment environment;
    
    /**
     * This field receives the pool bean built by clientConnectionManager() below, so the client
     * and the idle monitor share one pool instead of each creating its own. Fields are injected in
     * the order they are declared, so it stands before idleConnectionMonitorJob, whose bean method
     * reads it.
     */
    @Autowired
    private PoolingHttpClientConnectionManager clientConnectionManager;
    
    /**
     * Receives the bean from httpIdleConnectionMonitor(); the idle-connection job calls run on
     * this instance.
     */
    @Autowired
    private IdleConnectionMonitorJob idleConnectionMonitorJob;
    
    /**
     * Receives the bean from httpQueryCachingInterceptor(), so the expire job acts on the same
     * instance the proxy chain uses.
     */
    @Autowired
    private QueryCachingInterceptor queryCachingInterceptor;
    
    /**
     * Asking for the factory class injects the factory bean itself rather than its JobDetail
     * product; the trigger reads the JobDetail through getObject().
     */
    @Autowired
    @Qualifier(HTTP_IDLE_CONNECTION_JOB)
    private MethodInvokingJobDetailFactoryBean httpIdleConnectionJob;
    
    @Autowired
    @Qualifier(HTTP_CACHE_EXPIRE_JOB)
    private MethodInvokingJobDetailFactoryBean httpCacheExpireJob;
    
    // ****************************************************************************************************************
    // ** Setup Beans
    
    @Bean(destroyMethod = "close")
    public PoolingHttpClientConnectionManager clientConnectionManager() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException
    {
        // Per-route limit caps connections to one target host, the total caps the whole pool; with
        // 20 per route and 200 total, ten hosts can each use their full share at once.
        Integer defaultMaxPerRoute = environment.getRequiredProperty(HTTP_CLIENT_CONNECTION_MANAGER_DEFAULT_MAX_PER_ROUTE, Integer.class);
        Integer maxTotal = environment.getRequiredProperty(HTTP_CLIENT_CONNECTION_MANAGER_MAX_TOTAL, Integer.class);
        
        // Default TLS context, built with the JVM's default key and trust managers.
        SSLContext sslContext = SSLContexts.createDefault(); 
       
        SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext);
        
        Registry<ConnectionSocketFactory> socketFactoryRegistry = 
                RegistryBuilder.<ConnectionSocketFactory>create()
                .register(HTTPS_PROTOCOL, sslConnectionSocketFactory)
                .register(HTTP_PROTOCOL, new PlainConnectionSocketFactory())
                .build();
        
        // Registering both schemes lets this single pool serve http and https URIs.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry); 
        connectionManager.setDefaultMaxPerRoute(defaultMaxPerRoute); 
        connectionManager.setMaxTotal(maxTotal); 
       
        return connectionManager;   
    }
    
    @Bean(destroyMethod = "close")
    public HttpClient httpClient()
    {
        // Converted to Long and handed to the keep-alive strategy the client consults for each
        // reused connection.
        Long defaultTimeout = environment.getRequiredProperty(HTTP_CLIENT_DEFAULT_TIMEOUT, Long.class);
        KeepAliveStrategy httpKeepAliveStrategy = new KeepAliveStrategy(defaultTimeout);
        
        return HttpClients.custom()
                  .setConnectionManager(clientConnectionManager)
                  .setKeepAliveStrategy(httpKeepAliveStrategy)
                  // The client is shared by all users, so it keeps no cookies between requests.
                  .disableCookieManagement()
                  .build();
    }
    
    @Bean
    public IdleConnectionMonitorJob httpIdleConnectionMonitor()
    {
        // Idle limit from properties, passed with the same pool the client leases from so the
        // monitor works on live client connections.
        Long maxIdle = environment.getRequiredProperty(HTTP_CLIENT_CONNECTION_MONITOR_MAX_IDLE, Long.class);
        return new IdleConnectionMonitorJob(maxIdle, clientConnectionManager);
    }

    @Bean
    public UserSessionInterceptor httpSessionCheckInterceptor()
    {
        return new UserSessionInterceptor();
    }
    
    @Bean
    public UserAnonymousSessionInterceptor httpAnonymousSessionCheckInterceptor()
    {
        return new UserAnonymousSessionInterceptor();
    }
    
    /**
     * Fixed key checks are configured only through the property string and the two case flags
     * below.
     */
    @Bean
    public FixedKeyInterceptor httpKeyCheckInterceptor()
    {
        return new FixedKeyInterceptor(
                environment.getRequiredProperty(INTERCEPTOR_FIXED_KEY_VALUE_PAIRS),
                false, // Keys case-insensitive
                false); // Values case-insensitive
    }

    @Bean
    public StripHeadersInterceptor httpRequestHeaderFilter()
    {
        // Splitting "Cookie , Set-Cookie,Via" gives ["Cookie", "Set-Cookie", "Via"]; whitespace
        // before the first or after the last name is kept, and an empty property gives a
        // one-element list holding "".
        String str = environment.getRequiredProperty(INTERCEPTOR_STRIP_HEADERS_BEFORE);
        List<String> items = Arrays.asList(str.split("\\s*,\\s*"));
        return new StripHeadersInterceptor(ProxyInterceptor.State.BEFORE, items);
    }
    
    @Bean
    public StripHeadersInterceptor httpResponseHeaderFilter()
    {
        // Same parsing as the request filter; the AFTER state marks this instance for the response
        // side, so two StripHeadersInterceptor beans exist and injection by type alone cannot
        // choose between them.
        String str = environment.getRequiredProperty(INTERCEPTOR_STRIP_HEADERS_AFTER);
        List<String> items = Arrays.asList(str.split("\\s*,\\s*"));
        return new StripHeadersInterceptor(ProxyInterceptor.State.AFTER, items);
    }

    @Bean
    public QueryCachingInterceptor httpQueryCachingInterceptor()
    {
        // Five cache limits, all required: TTL in milliseconds, entry count, and per-entry size in
        // bytes, plus the two key-matching flags.
        Boolean caseSensitive = environment.getRequiredProperty(INTERCEPTOR_QUERY_CACHING_CASE_SENSITIVE, Boolean.class);
        Boolean orderSensitive = environment.getRequiredProperty(INTERCEPTOR_QUERY_CACHING_ORDER_SENSITIVE, Boolean.class);
        Long maxTTLMillis = environment.getRequiredProperty(INTERCEPTOR_QUERY_CACHING_MAX_TTL, Long.class);
        Integer maxEntries = environment.getRequiredProperty(INTERCEPTOR_QUERY_CACHING_MAX_ENTRIES, Integer.class);
        Integer maxEntrySizeBytes = environment.getRequiredProperty(INTERCEPTOR_QUERY_CACHING_MAX_ENTRY_SIZE_BYTES, Integer.class);
        
        return new QueryCachingInterceptor(caseSensitive, orderSensitive, maxTTLMillis, maxEntries, maxEntrySizeBytes);
    }

    @Bean
    public SecurityFilterInterceptor httpSecurityFilterInterceptor()
    {
        return new SecurityFilterInterceptor();
    }

    // ** Setup Quartz Job to close unused and expired HTTP connections
    
    private BeanFactory beanFactory()
    {
        // Context bean factory handed to each job factory.
        return applicationContext.getAutowireCapableBeanFactory();
    }
    
    /** Generic job bean that invokes the specified method on the specified class */
    @Bean
    public MethodInvokingJobDetailFactoryBean httpIdleConnectionJob()
    {
        // Wraps a plain bean method as a Quartz job so the monitor needs no Quartz types of its
        // own.
        MethodInvokingJobDetailFactoryBean httpIdleConnectionJob = new MethodInvokingJobDetailFactoryBean();
        httpIdleConnectionJob.setBeanFactory(beanFactory());
        // The injected monitor instance, not a new one, so the job runs against the pool shared
        // with the client.
        httpIdleConnectionJob.setTargetObject(idleConnectionMonitorJob);
        httpIdleConnectionJob.setTargetMethod(METHOD_RUN);
        // Non-concurrent makes Quartz skip overlapping runs, so a slow sweep is never started
        // twice at once.
        httpIdleConnectionJob.setConcurrent(false);
        // Becomes the Quartz job key name; the two jobs here must keep distinct names.
        httpIdleConnectionJob.setName(HTTP_IDLE_CONNECTION_JOB);
        return httpIdleConnectionJob;
    }
    
    /** Generic trigger bean that runs on the specified delay and interval */
    @Bean
    public SimpleTriggerFactoryBean httpIdleConnectionTrigger()
    {
        // Both values in milliseconds; a delay of 30000 with an interval of 60000 first fires 30
        // seconds after scheduling, then every minute.
        Long startDelay = environment.getRequiredProperty(QUARTZ_HTTP_IDLE_CONNECTION_TRIGGER_START_DELAY, Long.class);
        Long repeatInterval = environment.getRequiredProperty(QUARTZ_HTTP_IDLE_CONNECTION_TRIGGER_REPEAT_INTERVAL, Long.class);
        
        SimpleTriggerFactoryBean trigger = new SimpleTriggerFactoryBean();
        // The JobDetail comes from the injected factory, linking this trigger to the
        // idle-connection job.
        trigger.setJobDetail(httpIdleConnectionJob.getObject());
        trigger.setStartDelay(startDelay);
        trigger.setRepeatInterval(repeatInterval);
        return trigger;
    }
    
    /** Generic job bean that invokes the specified method on the specified class */
    @Bean
    public MethodInvokingJobDetailFactoryBean httpCacheExpireJob()
    {
        MethodInvokingJobDetailFactoryBean httpCacheExpireJob = new MethodInvokingJobDetailFactoryBean();
        httpCacheExpireJob.setBeanFactory(beanFactory());
        // Targets the injected caching interceptor so expiry runs on the cache the proxy actually
        // fills.
        httpCacheExpireJob.setTargetObject(queryCachingInterceptor);
        httpCacheExpireJob.setTargetMethod(METHOD_EXPIRE);
        // Non-concurrent for the same reason as the idle job: expiry passes never overlap.
        httpCacheExpireJob.setConcurrent(false);
        httpCacheExpireJob.setName(HTTP_CACHE_EXPIRE_JOB);
        return httpCacheExpireJob;
    }
    
    /** Generic trigger bean that runs on the specified delay and interval */
    @Bean
    public SimpleTriggerFactoryBean httpCacheExpireTrigger()
    {
        // Timing for cache expiry, in milliseconds, independent of the idle-connection schedule.
        Long startDelay = environment.getRequiredProperty(QUARTZ_HTTP_CACHE_EXPIRE_TRIGGER_START_DELAY, Long.class);
        Long repeatInterval = environment.getRequiredProperty(QUARTZ_HTTP_CACHE_EXPIRE_TRIGGER_REPEAT_INTERVAL, Long.class);
        SimpleTriggerFactoryBean trigger = new SimpleTriggerFactoryBean();
        // Links this trigger to the cache expiry job through the JobDetail of the injected
        // factory.
        trigger.setJobDetail(httpCacheExpireJob.getObject());
        trigger.setStartDelay(startDelay);
        trigger.setRepeatInterval(repeatInterval);
        return trigger;
    }

}
