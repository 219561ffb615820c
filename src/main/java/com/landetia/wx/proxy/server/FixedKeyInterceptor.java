/*
 * Lets a request through only if one of its parameters carries an accepted value for a configured
 * key. The key-to-values table is parsed once from text at construction and kept read-only. apply
 * checks the request parameters against the table; if nothing matches, it sets 401 with a status
 * text and returns STOP.
 */
package com.landetia.wx.proxy.server;

import com.landetia.wx.proxy.utils.ProxyUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FixedKeyInterceptor extends AbstractInterceptor
{
   /**
    * Key to accepted values. Both the map and each set are wrapped unmodifiable, so the table
    * cannot be changed through this field after construction.
    */
   private final Map<String, Set<String>> keyPairs;
   private final boolean isKeyCaseSensitive;
   private final boolean isValueCaseSensitive;

   public FixedKeyInterceptor( final String inputKeyPairs, boolean isKeyCaseSensitive, boolean isValueCaseSensitive )
   {
      super( State.BEFORE );
      this.isKeyCaseSensitive = isKeyCaseSensitive;
      this.isValueCaseSensitive = isValueCaseSensitive;
      final Map<String, Set<String>> parsedKeyPairs = new HashMap<>();
      ProxyUtils.parseKeyValueText( inputKeyPairs, isKeyCaseSensitive, isValueCaseSensitive, parsedKeyPairs, false );
      final Map<String, Set<String>> readOnlyKeyPairs = new HashMap<>();
      for ( Map.Entry<String, Set<String>> entryItem : parsedKeyPairs.entrySet() )
      {
         readOnlyKeyPairs.put( entryItem.getKey(), Collections.unmodifiableSet( entryItem.getValue() ) );
      }
      this.keyPairs = Collections.unmodifiableMap( readOnlyKeyPairs );
   }

   @Override
   public Result apply( ProxyHandlerContext ctx, State state ) throws ServletException, IOException
   {
      final Result result = apply( ctx.getRequest() );
      if ( result == Result.STOP )
      {
         ctx.setResponseStatusCode( HttpServletResponse.SC_UNAUTHORIZED );
         ctx.setResponseStatusText( "Missing or invalid key" );
      }
      return result;
   }

   protected Result apply( HttpServletRequest request ) throws ServletException, IOException
   {
      final Map<String, String[]> parameters = request.getParameterMap();
      for ( Map.Entry<String, String[]> paramItem : parameters.entrySet() )
      {
         String paramKey = paramItem.getKey();
         // When keys are case-insensitive, the parameter name is lowercased with Locale.ROOT
         // before lookup. Parameters with no configured key are skipped.
         if ( !this.isKeyCaseSensitive )
         {
            paramKey = paramKey.toLowerCase( Locale.ROOT );
         }
         final Set<String> testValues = this.keyPairs.get( paramKey );
         if ( testValues == null )
         {
            continue;
         }

         final String[] paramValues = paramItem.getValue(); // parameter may have several values, so test each.
         // Example: with both flags false and accepted values {"abc"} for "apikey", a request with
         // ApiKey=" ABC " trims and lowercases to "abc" and passes.
         for ( String paramValue : paramValues )
         {
            boolean isFound;
            if ( !this.isValueCaseSensitive )
            {
               isFound = testValues.contains( paramValue.trim().toLowerCase( Locale.ROOT ) );
            }
            else
            {
               isFound = testValues.contains( paramValue.trim() );
            }
            if ( isFound )
            {
               // The first matching value of any configured key is enough; the remaining
               // parameters are not examined.
               return Result.CONTINUE;
            }
         }
      }

      // Reached when no parameter matched, including a request with no parameters at all.
      return Result.STOP;
   }

}
