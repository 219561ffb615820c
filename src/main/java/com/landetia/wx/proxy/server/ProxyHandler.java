package com.landetia.wx.proxy.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.springframework.web.HttpRequestHandler;

/**
 * HttpRequestHandler proxies requests to backEndURL.
 * The backEndURL is an HTTP endpoint that handles
 * requests with HTTP GET or HTTP POST.  The ProxyHandler
 * is unaware of the request query parameters, request headers,
 * or HTTP POST request body, if present.
 * 
 * Users may install ProxyInterceptor instances that can
 * modify the request URI query parameters and/or request
 * headers before the request is sent to backEndURL or
 * modify the HTTP POST request body if present.  Interceptors
 * may also modify the backEndURL response body and headers
 * before the response is sent to the original requester.
 * 
 * The request URI query parameters, request headers, HTTP POST
 * request body, the backEndURL response headers and body are
 * tracked by a ProxyHandlerContext instance.  This handler is
 * thread-safe so that a single instance may be used to
 * service all client requests.
 *
 */
public class ProxyHandler implements HttpRequestHandler {
	
	/** Logger instance */
	protected final Log log = LogFactory.getLog(ProxyHandler.class);

	private final String backEndURL;
	private final HttpClient httpClient;
	private final List<ProxyInterceptor> beforeInterceptors;
	private final List<ProxyInterceptor> afterInterceptors;


	/**
	 * Constructs proxy handler for requests to backEndURL.
	 * @param backEndURL backend endpoint URL
	 * @param httpClient httpClient proxy to backEndURL
	 * @param interceptors optional list of request/response interceptors
	 */
	public ProxyHandler(String backEndURL, HttpClient httpClient, List<ProxyInterceptor> interceptors) {
		this.backEndURL = backEndURL;
		this.httpClient = httpClient;
		List<ProxyInterceptor> beforeTemp = new LinkedList<ProxyInterceptor>();
		List<ProxyInterceptor> afterTemp = new LinkedList<ProxyInterceptor>();
		// The interceptors list must not be null. Nulls inside it are skipped. Order is kept, and
		// one interceptor may land in both lists.
		for (ProxyInterceptor interceptor : interceptors) {
			if (interceptor == null)
				continue;
			if (interceptor.handlesState(ProxyInterceptor.State.BEFORE))
				beforeTemp.add(interceptor);
			if (interceptor.handlesState(ProxyInterceptor.State.AFTER))
				afterTemp.add(interceptor);
		}
		// These lists are never changed after construction, so one handler can serve concurrent
		// requests.
		this.beforeInterceptors = Collections.unmodifiableList(beforeTemp);
		this.afterInterceptors = Collections.unmodifiableList(afterTemp);
		
		log.info( "ProxyHandler configured for backEnd=" + this.backEndURL + " ok");
	}
	
	public String getBackEndURL() {
		return this.backEndURL;
	}

	public HttpClient getHttpClient() {
		return this.httpClient;
	}
	
	public List<ProxyInterceptor> getBeforeInterceptors() {
		return this.beforeInterceptors;
	}

	public List<ProxyInterceptor> getAfterInterceptors() {
		return this.afterInterceptors;
	}

	/**
	 * Convenience method for sending HTTP error responses to the client.
	 * We catch any IOExceptions thrown by HttpServletResponse.sendError.
	 * @param ctx ProxyHandlerContext for backEndURL
	 * @param resp handler response to client
	 * @param code HTTP response code
	 * @param message message sent with response
	 * @param e optional exception logged locally
	 */
	protected void error(ProxyHandlerContext ctx, HttpServletResponse resp, int code, String message, Throwable e) {
		logError(ctx, code, message, e);
        try {
        	// Only IOException is caught here. The error is logged before the send is attempted.
        	resp.sendError(code, message);
        } catch (IOException ignore) {
        	this.log.debug("Unable to send error to client");
        }
	}
	
	/**
	 * Logs error response message at this.log.error level.
	 * @param ctx ProxyHandlerContext for backEndURL
	 * @param code HTTP response code
	 * @param message message sent with response
	 * @param e exception thrown during handler processing
	 */
	protected void logError(ProxyHandlerContext ctx, int code, String message, Throwable e) {
        if (e == null)
        	this.log.error(Integer.toString(code) + ' ' + backEnd(ctx) + ' ' + message);
        else
        	this.log.error(Integer.toString(code) + ' ' + backEnd(ctx) + ' ' + message, e);
	}

	/**
	 * Returns backEndURL and query layer for request URI.
	 * These values are included in many handler log messages.
	 * @param ctx ProxyHandlerContext for backEndURL
	 */
	protected String backEnd(ProxyHandlerContext ctx) {
		// Uses the request URI without query parameters when one is set. The layer is appended
		// only when non-empty.
		String backEnd = this.backEndURL;
		if (ctx != null) {
			URI uri = ctx.getRequestURI();
			if (uri != null)
				backEnd = uri.toString();
			String layer = ctx.queryParameterValue("layer", false);
			if (layer != null && layer.length() > 0)
				backEnd += " layer=" + layer;
		}
		return backEnd;
	}

	/**
	 * Processes and responds to an HTTP request.
	 * 
	 * @param req client request.
	 * @param resp handler response to client.
	 */
	public void handleRequest(HttpServletRequest req, HttpServletResponse resp) {
		
		// create the request context
		final ProxyHandlerContext ctx = setupContext(req);
		
		// check if the context was created ok
		if (ctx == null) {
			// With a null ctx, the log message falls back to the configured backEndURL.
			error(null, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error initializing request context", null);
			return;
		}
		
		// read HTTP POST request body if necessary
		if (ctx.isPost() && !readPostBody(ctx, req)) {
			error(ctx, resp, HttpServletResponse.SC_BAD_REQUEST, "Error reading POST request body", null);
			return;
		}

		// apply BEFORE interceptors
		if (!applyInterceptors(ctx, resp, ProxyInterceptor.State.BEFORE))
			return;

		final HttpRequestBase beRequest;
		
		// setup the back-end request
		try {
			// Query parameters are taken from ctx after the BEFORE interceptors, so their edits
			// reach the back end.
			URI beURI = ctx.getRequestURIWithQueryParameters();
			// Any method other than POST is sent to the back end as a GET.
			beRequest = ctx.isPost() ? new HttpPost(beURI) : new HttpGet(beURI);
			addRequestHeaders(ctx, beRequest);
			if (ctx.isPost() && (beRequest instanceof HttpPost))
				addEntity(ctx, (HttpPost)beRequest);
		} catch (Exception e) {
			error(ctx, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to initialize HTTP back-end request", e);
			return;
		}
		
		// make the back-end HTTP request
		HttpResponse beResp = null;
		// tstart is shared, so the read-phase duration includes the connect time.
		long tstart = System.currentTimeMillis();
		try {
			beResp =  this.httpClient.execute(beRequest);
			long dur = System.currentTimeMillis() - tstart;
			if (this.log.isDebugEnabled())			
				this.log.debug("Connected to " + backEnd(ctx) + " ok [" + dur + " ms]");
		} catch (SocketTimeoutException e)  {
			long dur = System.currentTimeMillis() - tstart;
			error(ctx, resp, HttpServletResponse.SC_BAD_GATEWAY, "Timeout connecting to back-end [" + dur + " ms]", null);
			return;
		} catch (Exception e) {
			long dur = System.currentTimeMillis() - tstart;
			error(ctx, resp, HttpServletResponse.SC_BAD_GATEWAY, "Error connecting to back-end [" + dur + " ms]", e);
			return;
		}
		
		// read the back-end response
		try {
			readResponse(ctx, beResp);
			long dur = System.currentTimeMillis() - tstart;
			if (this.log.isDebugEnabled())
				this.log.debug("Response read from " + backEnd(ctx) + " ok [" + dur + " ms]");
		} catch (Exception e) {
			error(ctx, resp, HttpServletResponse.SC_BAD_GATEWAY, "Unable to read response from back-end", e);
			return;
		}
		
		// apply AFTER interceptors
		if (!applyInterceptors(ctx, resp, ProxyInterceptor.State.AFTER))
			return;
		
		// send the client response
		sendResponse(ctx, resp);
	}

	/**
	 * Returns ProxyHandlerContext containing HTTP request data.
	 * @param req client request
	 * @return ProxyHandlerContext containing HTTP request data
	 */
	protected ProxyHandlerContext setupContext(HttpServletRequest req) {
		ProxyHandlerContext ctx = new ProxyHandlerContext(this, req);
		try {
			// A failure in any of these steps discards the whole context.
			setupRequestURI(ctx);
			setupQueryParameters(ctx);
			setupRequestHeaders(ctx);
		} catch (Exception e) {
			this.log.error("setupContext failed to initialize", e);
			// tell caller ctx is no good
			ctx = null;
		}
		return ctx;
	}
	
	/**
	 * Adds the ProxyRequestContext request headers to beRequest.
	 * @param ctx ProxyHandlerContext to read request headers from
	 * @param beRequest HttpRequest for back-end connection
	 */
	protected void addRequestHeaders(ProxyHandlerContext ctx, HttpRequestBase beRequest) {
		for (String name : ctx.requestHeaderNames()) {
			// remove header if interceptor(s) replaced the value
			beRequest.removeHeaders(name);
			// interceptor may have updated the content length; the entity sets length and encoding
			if (ctx.isPost() && ("Content-Length".equalsIgnoreCase(name) || "Transfer-Encoding".equalsIgnoreCase(name)))
				continue;
			// multi-valued request header
			for (String val : ctx.requestHeaderValues(name))
				beRequest.addHeader(name, val);
		}
	}
	
	/**
	 * Adds HTTP POST entity data to back-end request.
	 * @param ctx ProxyHandlerContext initialized by handleRequest
	 * @param bePost HTTP request to back-end
	 */
    protected void addEntity(ProxyHandlerContext ctx, HttpPost bePost) throws ServletException, IOException {
    	// The body comes from ctx, so any replacement made by a BEFORE interceptor is what gets
    	// sent.
    	HttpEntity entity = new ByteArrayEntity(ctx.getRequestBody());
		bePost.setEntity(entity);
	}

	/**
	 * Reads the response from the back-end and initializes ctx.
	 * Callers use ctx to send response to the client.
	 * @param ctx ProxyHandlerContext containing the response.
	 * @param beResp HTTP response from back-end
	 * @throws IOException
	 */
	protected void readResponse(ProxyHandlerContext ctx, HttpResponse beResp) throws ServletException, IOException {
        
        // A null ctx returns without reading or releasing the response.
        if (ctx == null)
        	return;
        
        HttpEntity entity = null;
        try {
 	        // A missing status line is recorded as 502, but any headers present are still copied.
 	        if (beResp == null || beResp.getStatusLine() == null) {
 	        	this.log.info("No response from " + backEnd(ctx));
 	        	ctx.setResponseStatusCode(HttpServletResponse.SC_BAD_GATEWAY);
 	        	ctx.setResponseStatusText("No response from back-end");
 	        } else {
 	        	ctx.setResponseStatusCode(beResp.getStatusLine().getStatusCode());
 	        	ctx.setResponseStatusText(beResp.getStatusLine().getReasonPhrase());
 	        }	       
 	        // copy all headers but the encoding: the body is read whole and sent with its length
 	        if (beResp != null && beResp.getAllHeaders() != null) {
	        	for (Header header : beResp.getAllHeaders()) {
	        		if (!"Transfer-Encoding".equalsIgnoreCase(header.getName()))
	        			ctx.addResponseHeader(header.getName(), header.getValue());
	        	}
        	}
 	        
			// read the response body
	        entity = setResponseBody(ctx, beResp);
			
		} finally { // release the back-end entity
	        // Runs only when setResponseBody returned an entity. If it throws, entity is still
	        // null here.
	        if (entity != null)
	        	EntityUtils.consume(entity);
        }
	}
	
	/**
	 * Writes a ProxyInterceptor generated request response to resp.
	 * @param ctx ProxyHandlerContext containing the response
	 * @param resp handler response to send client
	 */
	protected void handleStop(ProxyHandlerContext ctx, HttpServletResponse resp) {
		// Headers are added before any output is written, because they cannot be added once the
		// response is committed.
		for ( String name : ctx.responseHeaderNames() ) {
			for ( String val : ctx.responseHeaderValues(name) ) {
				resp.addHeader(name, val);
			}
		}
		byte[] body = ctx.getResponseBody();
		try {
			// A non-empty body is written with the context status. A null or empty body goes
			// through sendError with the status text, so the container builds the error page.
			if ( body != null && body.length != 0) {
				resp.setStatus(ctx.getResponseStatusCode());
				ctx.writeResponseBody(resp.getOutputStream());
			} else {
				resp.sendError(ctx.getResponseStatusCode(), ctx.getResponseStatusText());
			}
		} catch (IOException e) {
        	int code = ctx.getResponseStatusCode();
        	logError(ctx, code, "Failed to write response from handleStop", e);
		}
	}

	/**
	 * Reads the request body for an HTTP POST.
	 * @param ctx request context
	 * @param req client request
	 * @return true if POST body read ok, false otherwise
	 */
    protected boolean readPostBody(ProxyHandlerContext ctx, HttpServletRequest req) {
		boolean result = false;
    	int expectLen = req.getContentLength();
    	// getContentLength is -1 when unknown. The value only sizes the starting buffer, which is
    	// capped at 8192. For example, a declared 100000 starts at 8192 and grows as bytes are
    	// read.
    	if (expectLen <= 0 || expectLen > 8192) // unknown or large content length: grow as read
    		expectLen = 8192;
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(expectLen);

    	// read the post body from the client
    	ServletInputStream stream = null;
    	byte[] buf = new byte[2048];
    	try {
    		stream = req.getInputStream();
    		int nRead;
    		// Reads until end of stream, not up to the declared length.
    		while ((nRead = stream.read(buf)) != -1)
    			baos.write(buf, 0, nRead);
    		result = true;
    	} catch (IOException e) {
        	logError(ctx, HttpServletResponse.SC_BAD_REQUEST, "Failed to read POST body input", e);
    		result = false;
    	} finally {
    		// close the input stream
    		if (stream != null)
    			try { stream.close(); } catch (IOException ignore) { 
    				this.log.debug("Unable close the input stream");
    			}
    	}
    	// The body reaches ctx only after a full read, so a partial read is never forwarded.
    	if (result)
    		ctx.setRequestBody(baos.toByteArray());
    	return result;
	}

	/**
	 * Applies the list of interceptors associated with state.
	 * @param ctx ProxyHandlerContext associated with the request
	 * @param resp handler response to send to the client
	 * @param state ProxyInterceptor.State to apply
	 * @return true to continue processing request, false if 
	 * 		   interceptor produced handler response to return to client.
	 */
	protected boolean applyInterceptors(ProxyHandlerContext ctx, HttpServletResponse resp, ProxyInterceptor.State state) {
		boolean success = true;	 // assume no problems
		// Any state other than BEFORE selects the AFTER list.
		List<ProxyInterceptor> interceptors = ProxyInterceptor.State.BEFORE.equals(state) ? getBeforeInterceptors() : getAfterInterceptors();
		for (ProxyInterceptor interceptor : interceptors) {
			if (interceptor == null)
				continue;
			try {
				ProxyInterceptor.Result result = interceptor.apply(ctx, state);
				// Any result other than CONTINUE, including null, stops the chain. The response in
				// ctx is then sent as it stands.
				if (!ProxyInterceptor.Result.CONTINUE.equals(result)) {	// stop
					handleStop(ctx, resp);
					success = false;
					break;
				}
			} catch (Exception e) {
				// An interceptor exception answers 500 and skips every later interceptor for this
				// state.
				error(ctx, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to apply interceptor", e);
				success = false;
				break;
			}
		}
		return success;
	}
	
	protected void sendResponse(ProxyHandlerContext ctx, HttpServletResponse resp) {
		// Status and headers must be set before the output stream is written.
		resp.setStatus(ctx.getResponseStatusCode());
		// send multi-valued headers
		for (String name : ctx.responseHeaderNames()) {
			for (String val : ctx.responseHeaderValues(name)) {
				resp.addHeader(name, val);
			}
		}
		// send the body
		if (ctx.getResponseBody() != null) {
			// Transfer-Encoding was dropped in readResponse, so the client gets an explicit
			// length. A null body sends length 0.
			resp.setContentLength(ctx.getResponseBody().length);
			try {
				ctx.writeResponseBody(resp.getOutputStream());
			} catch (IOException e) {
				logError(ctx, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to write response to client " + ctx.getClientAddress(), e);
			}
		} else {	// set the content length to zero for no response body
			resp.setContentLength(0);
		}
	}

	/**
	 * Sets ctx request URI from this.backEndURL and additional path info
	 * @param ctx ProxyHandlerContext to set request URI for
	 * @throws ServletException
	 */
	protected void setupRequestURI(ProxyHandlerContext ctx) throws ServletException {
    	try {
    		String backendUrl = getBackEndURL();
    		String pathInfo = ctx.getRequest().getPathInfo();
        	if ( pathInfo != null) {
        		if (backendUrl.endsWith("/")) {
        			backendUrl = backendUrl.substring(0, backendUrl.length()-1);
        		}
        		backendUrl = backendUrl + pathInfo;
        	}
    		URI uri = new URI(backendUrl);
			ctx.setRequestURI(uri);
		} catch (URISyntaxException e) {
			// setupContext turns this into a null context, which the client sees as a 500.
			throw new ServletException(e);
		}
	}

	/**
	 * Sets request URI query parameters from httpReq in ctx
	 * @param ctx ProxyHandlerContext to set query parameters for
	 * @throws IOException
	 */
    protected void setupQueryParameters(ProxyHandlerContext ctx) throws IOException {
		String qstr = ctx.getRequest().getQueryString();
    	// A query of fewer than two characters cannot hold "n=v" after the '?' is stripped, so no
    	// parameters are added.
    	if ( qstr == null || qstr.length() < 2)
    		return;
    	if (qstr.charAt(0) == '?')
    		qstr = qstr.substring(1);
    	Iterator<String> it = parseQueryString(qstr).iterator();
    	String n, v;
    	// Takes names and values two at a time. parseQueryString always adds a pair, so the list
    	// has even length and values are never null ("" when empty). Example: [a, 1, c, ""] gives
    	// a=1 and c="".
    	while (it.hasNext() && (n = it.next()) != null && it.hasNext() && (v = it.next()) != null)
    		ctx.addQueryParameter(n,  v);
	}
    
    /**
     * Parses HTTP query string.
     * @param qstr HTTP query string to parse
     * @return List<String> with parameter names values
     * @throws IOException
     */
	protected List<String> parseQueryString(String qstr) throws IOException {
    	List<String> result = new LinkedList<String>();
    	StringTokenizer toker = new StringTokenizer(qstr, "&", false);
    	while (toker.hasMoreTokens()) {
    		String nvpair = toker.nextToken();
			int idx = nvpair.indexOf('=');
			// Drops tokens with no '=' or with an empty name. Example: "a=1&b&=2&c=" yields only
			// a=1 and c="".
			if (idx > 0) {
				// name is before the equals sign
				String n = nvpair.substring(0, idx);
				n = URLDecoder.decode(n, "UTF-8");
				// the value is after the equals sign
				String v = "";
				// The pre-increment moves idx past the '='. When '=' is the last character, the
				// value stays "".
				if (nvpair.length() > ++idx ) {
					v = nvpair.substring(idx);
					v = URLDecoder.decode(v, "UTF-8");
				}
				result.add(n);
				result.add(v);
			}
		}
    	return result;
    }

    /**
     * Sets request headers from httpReq in ctx.
     * @param ctx ProxyHandlerContext to set request headers for
     */
    protected void setupRequestHeaders(ProxyHandlerContext ctx) {
    	for (Enumeration<?> names = ctx.getRequest().getHeaderNames(); names.hasMoreElements();) {
        	String name = (String) names.nextElement();
    		for (Enumeration<?> values = ctx.getRequest().getHeaders(name); values.hasMoreElements();) {
    			String val = (String) values.nextElement();
    			ctx.addRequestHeader(name, val);
    		}
    	}
    }

	private HttpEntity setResponseBody(ProxyHandlerContext ctx, HttpResponse beResp) throws IOException {
		// The whole back-end body is buffered in memory with no size limit.
		HttpEntity entity = beResp == null ? null : beResp.getEntity();
		if (entity != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			entity.writeTo(baos);
            ctx.setResponseBody(baos.toByteArray());
		}
		return entity;
	}
        
}
