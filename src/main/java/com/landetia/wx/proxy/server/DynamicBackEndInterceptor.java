/*
 * Rewrites the outgoing back-end URI from the incoming request path before the request is
 * forwarded. The first path segment, wrapped in the configured prefix and suffix, names a property
 * whose value is the base URL. The remaining segments are appended to that URL, and the result is
 * stored in the context. Any failure writes a plain-text error response through sendError and
 * returns STOP so the request goes no further; success returns CONTINUE.
 */
package com.landetia.wx.proxy.server;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHeaders;
import org.springframework.core.env.PropertyResolver;

public class DynamicBackEndInterceptor extends AbstractInterceptor
{
   protected final Log log = LogFactory.getLog( DynamicBackEndInterceptor.class );


   public static final String DEFAULT_PREFIX = "proxy.";
   public static final String DEFAULT_SUFFIX = ".url";


   /**
    * Source of the back-end base URLs; it is queried on every call to apply, not cached here.
    */
   private final PropertyResolver propertyResolver;
   private final String propertyPrefix;
   private final String propertySuffix;


   
   @Deprecated
   public DynamicBackEndInterceptor( PropertyResolver propertyResolver, String startAtPath, String propertyPrefix, String propertySuffix )
   {
      // startAtPath is not used
      super( State.BEFORE );
      this.propertyResolver = propertyResolver;
      this.propertyPrefix = propertyPrefix;
      this.propertySuffix = propertySuffix;
   }

   public DynamicBackEndInterceptor( PropertyResolver propertyResolver, String propertyPrefix, String propertySuffix )
   {
      super( State.BEFORE );
      this.propertyResolver = propertyResolver;
      this.propertyPrefix = propertyPrefix;
      this.propertySuffix = propertySuffix;
   }

   @Override
   public Result apply( ProxyHandlerContext ctx, State state ) throws ServletException, IOException
   {
      // Checked only when assertions are enabled; both constructors register this interceptor for
      // BEFORE alone.
      assert state == State.BEFORE;

      final String pathInfo = ctx.getRequest().getPathInfo();
      // A missing path or a bare slash carries no property name, so it is rejected with 400.
      if ( pathInfo == null || "/".equals( pathInfo ) )
      {
         return sendError( ctx, HttpServletResponse.SC_BAD_REQUEST, "Incomplete request path, missing property name after " + ctx.getRequest().getServletPath() );
      }

      // Make list of incoming path substrings
      final List<String> pathInfoParts = new LinkedList<>();
      addPathParts( pathInfoParts, pathInfo );
      // A path made only of slashes or blank segments, such as "//", passes the check above but
      // yields no parts.
      if ( pathInfoParts.isEmpty() )
      {
         return sendError( ctx, HttpServletResponse.SC_BAD_REQUEST, "Incomplete request path, missing property name after " + ctx.getRequest().getServletPath() );
      }


      // The first part of the incoming path fills in the property name (surrounded by configured strings).
      // Then this setting provides the back-end service's base URL.
      final String propName = this.propertyPrefix + pathInfoParts.get( 0 ) + this.propertySuffix;
      // Example: with prefix "proxy." and suffix ".url", the path "/weather/v1/today" looks up
      // "proxy.weather.url". An unset or blank value is a configuration problem on the server
      // side, hence 500 rather than 400.
      final String propValue = StringUtils.trimToNull( this.propertyResolver.getProperty( propName ) );
      if ( propValue == null )
      {
         return sendError( ctx, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to look up back-end URL from property " + propName + ", for " + ctx.getRequest().getServletPath() + pathInfo );
      }

      // Then construct new request URI by appending all remaining incoming path substrings to the base URL.
      final StringBuilder newUriStr = new StringBuilder().append( propValue );

      // Append remaining path substrings to URL.
      pathInfoParts.remove( 0 );
      for ( final String pathPart : pathInfoParts )
      {
         if (newUriStr.charAt( newUriStr.length() - 1 ) != '/' )
         {
            newUriStr.append( '/' );
         }
         newUriStr.append( pathPart );
      }

      // Adjust outgoing request URL in proxy context.
      try
      {
         ctx.setRequestURI( new URI( newUriStr.toString() ) );
         if ( this.log.isDebugEnabled() )
         {
            this.log.debug( "DynBEI constructed back-end URI " + newUriStr + " from property=" + propName );
         }
      }
      catch ( URISyntaxException e )
      {
         // Segments are appended without escaping, so characters not legal in a URI, whether in
         // the path or in the configured base, end up here as a 500.
         return sendError( ctx, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Bad URI (" + newUriStr + ") from property " + propName + ", for " + ctx.getRequest().getServletPath() + pathInfo );
      }

      return Result.CONTINUE;
   }

   /**
    * Logs the message with a "DynBEI" prefix and writes the status, a text/plain content type and
    * the prefixed message as a UTF-8 body. It returns STOP so callers can return its result
    * directly.
    */
   private Result sendError( ProxyHandlerContext ctx, int httpCode, String message )
   {
      message = "DynBEI " + message;
      this.log.error( message );
      ctx.setResponseStatusCode( httpCode );
      ctx.setResponseHeader( HttpHeaders.CONTENT_TYPE, "text/plain" );
      ctx.setResponseBody( message, "UTF-8" );
      return Result.STOP;
   }

   /**
    * Splits on '/' and keeps only trimmed, non-blank segments, so repeated or trailing slashes add
    * nothing. A null or blank path leaves dest unchanged.
    */
   private void addPathParts( List<String> dest, String path )
   {
      path = StringUtils.trimToNull( path );
      if ( path == null )
      {
         return;
      }
      final String[] pathParts = path.split( "/" );
      for ( String part : pathParts )
      {
         part = StringUtils.trimToNull( part );
         if ( part != null )
         {
            dest.add( part );
         }
      }
   }
}
