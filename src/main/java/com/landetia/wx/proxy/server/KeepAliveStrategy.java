/*
 * Tells the HTTP client connection pool how long a back-end connection may stay open for reuse. It
 * takes the timeout from the response's Keep-Alive header, accepts it only within fixed limits,
 * and otherwise falls back to a configured default.
 */
package com.landetia.wx.proxy.server;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class KeepAliveStrategy implements ConnectionKeepAliveStrategy
{

   /**
    * Accepted range for a timeout sent by the server, in milliseconds. Values outside it are
    * ignored in favour of the default rather than clamped.
    */
   public static final long MIN_MILLIS = 200L;
   public static final long MAX_MILLIS = 15000L;

   
   // If the remote server doesn't return anything in the Keep-Alive response header,
   // use this value by default.
   private final long defaultTimeoutMillis;


   public KeepAliveStrategy(long defaultTimeoutMillis)
   {
      this.defaultTimeoutMillis = defaultTimeoutMillis;
   }

   @Override
   public long getKeepAliveDuration( HttpResponse response, HttpContext context )
   {
      long result = this.defaultTimeoutMillis;

      final HeaderElementIterator iterator = new BasicHeaderElementIterator( response.headerIterator( HTTP.CONN_KEEP_ALIVE ) );
      while ( iterator.hasNext() )
      {
         HeaderElement he = iterator.nextElement();
         String param = he.getName();
         String value = he.getValue();
         if ( value != null && param.equalsIgnoreCase( "timeout" ) )
         {
            long lval;
            try
            {
               // The header value is in seconds and is converted to milliseconds; unparsable text
               // becomes -1, which falls below the range.
               lval = Long.parseLong( value ) * 1000L;
            }
            catch ( NumberFormatException ignore )
            {
               lval = -1L;
            }
            // Example: timeout=5 becomes 5000 and is used. timeout=30 (30000), timeout=0 or a
            // non-numeric value keeps the default. If several valid timeouts appear, the last one
            // wins.
            if (lval >= MIN_MILLIS && lval <= MAX_MILLIS)
            {
               result = lval;
            }
         }
      }
      return result;
   }

}
