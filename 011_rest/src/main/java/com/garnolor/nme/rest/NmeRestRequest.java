/*
 * Wraps a servlet request together with the base path under which REST resources live. It builds
 * absolute URIs from the request's scheme, host and port, exposes the HTTP method and an identity
 * derived from the request, and parses the raw query string into a multi-valued map.
 */
package com.garnolor.nme.rest;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.UriComponentsBuilder;

/**
 * Provides functions for NME request.
 *
 */
public class NmeRestRequest {
    
	private final HttpServletRequest request;
	private final String basePath;
	private final IIdentity identity;

	public NmeRestRequest(HttpServletRequest request, String basePath) {
		this.basePath = basePath;
		this.request = request;
		this.identity = new NmeRestIdentity(request);
	}

	public UriComponentsBuilder uri(String path) {
		UriComponentsBuilder ucb = UriComponentsBuilder.newInstance();
		ucb.scheme(request.getScheme());
		ucb.host(request.getServerName());
		ucb.port(request.getServerPort());
		ucb.path(basePath);
		ucb.path(path);
		return ucb;
	}

	public IIdentity getIdentity() {
		return identity;
	}
	
	public String getMethod() {
		return request.getMethod();
	}

	public MultiHashMap<String, String> getQueryParameters() {
		return getQueryParameters(request);
	}

	/**
	 * Returns null, not an empty map, when there is no query string. Values stay exactly as
	 * received from getQueryString, with no URL decoding. For "a=b=c" only "b" is kept as the
	 * value of "a".
	 */
	private static MultiHashMap<String, String> getQueryParameters(HttpServletRequest request) {
		String queryString = request.getQueryString();
		if (StringUtil.isEmpty(queryString)) {
			return null;
		} else {
			MultiHashMap<String, String> queryParameters = new MultiHashMap<String, String>();
			String[] parameters = queryString.split("&");
			for (String parameter : parameters) {
				String[] keyValuePair = parameter.split("=");
				// a parameter without a value ("a" or "a=") gets an empty value
				queryParameters.put(keyValuePair[0], keyValuePair.length > 1 ? keyValuePair[1] : "");
			}
			return queryParameters;
		}
	}
	
}
