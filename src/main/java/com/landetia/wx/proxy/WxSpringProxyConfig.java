package com.landetia.wx.proxy;

import com.landetia.platform.auth.security.service.client.ShiroSessionUserDataService;
import com.landetia.wx.proxy.server.DynamicBackEndInterceptor;
import com.landetia.wx.proxy.server.FixedKeyInterceptor;
import com.landetia.wx.proxy.server.ProxyHandler;
import com.landetia.wx.proxy.server.ProxyInterceptor;
import com.landetia.wx.proxy.server.QueryCachingInterceptor;
import com.landetia.wx.proxy.server.SecurityFilterInterceptor;
import com.landetia.wx.proxy.server.StripHeadersInterceptor;
import com.landetia.wx.proxy.server.UserAnonymousSessionInterceptor;
import com.landetia.wx.proxy.server.UserSessionInterceptor;
import com.landetia.wx.proxy.server.subst.SubstitutionInterceptor;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.quartz.Trigger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * Spring configuration of the web application: the proxy handlers behind the servlets in
 * web.xml, their interceptor chains and the Quartz scheduler.
 */
@Configuration
@PropertySource("classpath:wxproxy.properties")
@Import(WxSpringHttpConnectionConfig.class)
public class WxSpringProxyConfig
{
    // ****************************************************************************************************************
    // ** Static Members

    /** No fixed back end: the dynamic back end interceptor sets each request's URI. */
    private static final String NO_BACK_END_URL = "";

    @Autowired
    private Environment environment;

    @Autowired
    private HttpClient httpClient;

    @Autowired
    private FixedKeyInterceptor httpKeyCheckInterceptor;

    @Autowired
    private UserSessionInterceptor httpSessionCheckInterceptor;

    @Autowired
    private UserAnonymousSessionInterceptor httpAnonymousSessionCheckInterceptor;

    /**
     * Both header filters have the same type; when more than one StripHeadersInterceptor bean
     * exists, Spring picks the bean whose name matches the field, so renaming either field can
     * swap or break the injection.
     */
    @Autowired
    private StripHeadersInterceptor httpRequestHeaderFilter;

    @Autowired
    private StripHeadersInterceptor httpResponseHeaderFilter;

    @Autowired
    private SecurityFilterInterceptor httpSecurityFilterInterceptor;

    @Autowired
    private QueryCachingInterceptor httpQueryCachingInterceptor;

    // ****************************************************************************************************************
    // ** Setup Beans

    @Bean
    public DynamicBackEndInterceptor httpDynamicBackEndInterceptor()
    {
        // The back end is looked up in the environment by name, as in proxy.echo.url in the web
        // test, so system properties set before start-up also count.
        return new DynamicBackEndInterceptor(environment, DynamicBackEndInterceptor.DEFAULT_PREFIX, DynamicBackEndInterceptor.DEFAULT_SUFFIX);
    }

    @Bean
    public SubstitutionInterceptor httpSubstitutionInterceptor() throws IOException
    {
        // A null map selects the interceptor's default replacements.
        return new SubstitutionInterceptor(new ShiroSessionUserDataService(), null);
    }

    /** Requests with a valid key, answered from the cache where it holds the response. */
    @Bean
    public ProxyHandler keyProxyHandler()
    {
        // Calls to @Bean methods here go through Spring's configuration proxy, so all chains share
        // one dynamic back end bean. The key check comes first, so a request without a valid key
        // stops before it is forwarded or cached. The cache comes after the dynamic back end, once
        // the URI is set.
        return new ProxyHandler(NO_BACK_END_URL, httpClient, Arrays.<ProxyInterceptor>asList(
                httpKeyCheckInterceptor,
                httpRequestHeaderFilter,
                // Before the cache, so that the headers are stripped before a response is cached.
                httpResponseHeaderFilter,
                httpSecurityFilterInterceptor,
                httpDynamicBackEndInterceptor(),
                httpQueryCachingInterceptor));
    }

    /** Requests of a signed-in user, with the user's values substituted. */
    @Bean
    public ProxyHandler userProxyHandler() throws IOException
    {
        return new ProxyHandler(NO_BACK_END_URL, httpClient, substitutingInterceptors(httpSessionCheckInterceptor));
    }

    /** Requests that come with a session, with the user's values substituted. */
    @Bean
    public ProxyHandler sessionProxyHandler() throws IOException
    {
        return new ProxyHandler(NO_BACK_END_URL, httpClient, substitutingInterceptors(httpAnonymousSessionCheckInterceptor));
    }

    private List<ProxyInterceptor> substitutingInterceptors(ProxyInterceptor gate) throws IOException
    {
        return Arrays.<ProxyInterceptor>asList(
                gate,
                httpRequestHeaderFilter,
                httpResponseHeaderFilter,
                httpSecurityFilterInterceptor,
                httpDynamicBackEndInterceptor(),
                httpSubstitutionInterceptor());
    }

    /** Runs the idle connection and cache expiry triggers. */
    @Bean
    public SchedulerFactoryBean scheduler(Trigger[] triggers)
    {
        // Spring fills the array with every Trigger bean in the context, so a new trigger bean is
        // scheduled without a change here.
        SchedulerFactoryBean scheduler = new SchedulerFactoryBean();
        scheduler.setTriggers(triggers);
        return scheduler;
    }
}
