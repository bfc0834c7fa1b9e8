/*
 * Screens each request that carries any "oauth_"-prefixed parameter and lets it reach the rest of
 * the chain only if every OAuth check passes; other requests pass straight through. The checks run
 * in a fixed order: presence, version, API key, signature method, timestamp, signature, nonce. The
 * first failure writes its problem name as the body, with the status from OAuth.Problems. init
 * builds the nonce cache and loads the API-key table, both held in static fields shared by every
 * instance.
 */
package com.quadador.openapi;

import com.quadador.openapi.cache.ICache;
import com.quadador.openapi.exception.SignatureFailedException;
import com.quadador.openapi.signature.SignatureMethod;
import com.quadador.openapi.utils.OAuth;
import com.quadador.openapi.utils.ThirdParty;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthFilter extends HttpServlet implements Filter{
	private static final Logger logger = LoggerFactory.getLogger(OAuthFilter.class);
	private static final long serialVersionUID = 1830103340680366466L;
	/**
	 * Any parameter name with this prefix puts the request on the OAuth path, even if it is not
	 * one of the six fields.
	 */
	private final String OAUTH_PREFIX = "oauth_";
	/**
	 * A timestamp passes only while it is strictly less than this many seconds from the current
	 * Unix time.
	 */
	private static final int DEFAULT_TIME_TOLERANCE = 120; //second
	private static final String DEFAULT_VERSION = "1.0";
	
	public static class OAuthField{
		public static final String OAUTH_API_KEY = "oauth_api_key";
		public static final String OAUTH_TIMESTAMP = "oauth_timestamp";
		public static final String OAUTH_NONCE = "oauth_nonce";
		public static final String OAUTH_SIGNATURE = "oauth_signature";
		public static final String OAUTH_SIGNATURE_METHOD = "oauth_signature_method";
		public static final String OAUTH_VERSION = "oauth_version";
	}
	
	private FilterConfig filterConfig = null;
	/**
	 * Every name here must be present; all except oauth_signature feed the signature.
	 */
	private static Set<String> oauthParametersSet = new HashSet<String>();
	private static Map<String,String> CONTENT_TYPE_MAP;
	private static Set<String> SUPPORT_SIG_METHOD;
	/**
	 * Set by each init call from the "cache" init parameter, so the last instance initialised
	 * decides which implementation all instances use.
	 */
	private static ICache cache = null;
	/**
	 * Maps API key to its ThirdParty record, which holds the secret used for signing.
	 */
	private static Map<String,ThirdParty> thirdParty = new ConcurrentHashMap<String,ThirdParty>();
	
	//初始化，并放在静态语句中处理
	static {
		oauthParametersSet.add(OAuthField.OAUTH_API_KEY);
		oauthParametersSet.add(OAuthField.OAUTH_TIMESTAMP);
		oauthParametersSet.add(OAuthField.OAUTH_NONCE);
		oauthParametersSet.add(OAuthField.OAUTH_SIGNATURE);
		oauthParametersSet.add(OAuthField.OAUTH_SIGNATURE_METHOD);
		oauthParametersSet.add(OAuthField.OAUTH_VERSION);
		CONTENT_TYPE_MAP = new HashMap<String,String>();
		CONTENT_TYPE_MAP.put("xml", "application/xml; charset=utf-8"); 
		CONTENT_TYPE_MAP.put("json", "application/json; charset=utf-8");
		SUPPORT_SIG_METHOD = new HashSet<String>();
		SUPPORT_SIG_METHOD.add("HMAC-SHA1");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
			FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		
		Map<String,String[]> parameterMap = request.getParameterMap();
		if(isOAuth(parameterMap)){
			// Only presence is checked here; each later check also rejects a field sent more than
			// once.
			if(missOAuthParameters(parameterMap)){
				response.setStatus(OAuth.Problems.TO_HTTP_CODE.get("parameter_absent"));
				response.getWriter().write("parameter_absent");
				logger.debug("parameter_absent");
			}else if(!checkVersion(parameterMap)){
				response.setStatus(OAuth.Problems.TO_HTTP_CODE.get("version_rejected"));
				response.getWriter().write("version_rejected");
				logger.debug("version_rejected");
			}else if(!checkAPIKey(parameterMap)){
				response.setStatus(OAuth.Problems.TO_HTTP_CODE.get("api_key_rejected"));
				response.getWriter().write("api_key_rejected");
				logger.debug("api_key_rejected");
			}else if(!isSigMethodSupport(parameterMap)){
				response.setStatus(OAuth.Problems.TO_HTTP_CODE.get("signature_method_rejected"));
				response.getWriter().write("signature_method_rejected");
				logger.debug("signature_method_rejected");
			}else if (!checkTimeStamp(parameterMap)){
				response.setStatus(OAuth.Problems.TO_HTTP_CODE.get("timestamp_refused"));
				response.getWriter().write("timestamp_refused");
				logger.debug("timestamp_refused");
			}else if (!checkSignature(request)){
				response.setStatus(OAuth.Problems.TO_HTTP_CODE.get("signature_invalid"));
				response.getWriter().write("signature_invalid");
				logger.debug("signature_invalid");
			}else if (!checkNonce(parameterMap)){
				response.setStatus(OAuth.Problems.TO_HTTP_CODE.get("nonce_used"));
				response.getWriter().write("nonce_used");
				logger.debug("nonce_used");
			}else{
				filterChain.doFilter(request, response);
			}
		}else{
			filterChain.doFilter(request, response);
		}
	}
	
	/**
	 * A single parameter such as oauth_foo=1 is enough to return true; with no such parameter no
	 * OAuth check runs at all.
	 */
	private boolean isOAuth(Map<String,String[]> parameterMap){
		boolean viaOAuth = false;
		for (String name : parameterMap.keySet()){
			if(name.startsWith(OAUTH_PREFIX)){
				viaOAuth = true;
				break;
			}
		}
		return viaOAuth;
	}
	
	/**
	 * Needs exactly one oauth_version value, equal to "1.0".
	 */
	private boolean checkVersion(Map<String,String[]> parameterMap){
		String[] versions = parameterMap.get(OAuthField.OAUTH_VERSION);
		if (versions == null || versions.length != 1) {
			return false;
		}
		return DEFAULT_VERSION.equals(versions[0]);
	}
	
	/**
	 * Fails when either signature is null, including when getSignature hit an error.
	 */
	private boolean checkSignature(HttpServletRequest request){
		String signature = getSignature(request);
		String provided = request.getParameter(OAuthField.OAUTH_SIGNATURE);
		if (signature != null && provided != null) {
			Charset utf8 = Charset.forName("UTF-8");
			// isEqual compares the whole arrays rather than stopping at the first differing byte.
			return MessageDigest.isEqual(signature.getBytes(utf8), provided.getBytes(utf8));
		}
		return false;
	}
	
	/**
	 * Recomputes the signature from the request method, the request URL and every parameter except
	 * oauth_signature, using the secret stored for the request's API key.
	 */
	private String getSignature(HttpServletRequest request){
		Map<String,String[]> parameterMap = request.getParameterMap();
		Map<String,String> oauthParameters = new HashMap<String,String>();
		// Only single-valued OAuth fields are kept here; they supply the API key and signature
		// method below.
		for(String name : oauthParametersSet){
			if(!name.equals(OAuthField.OAUTH_SIGNATURE)){//除了oauth_signature，其余字段都需要进行签名
				String[] value = parameterMap.get(name);
				if (value != null && value.length == 1) {
					oauthParameters.put(name, value[0]);
				}
			}
		}
		Map<String,String[]> signedParameters = new HashMap<String,String[]>(parameterMap);
		signedParameters.remove(OAuthField.OAUTH_SIGNATURE);// every other parameter is signed too, each value of a repeated one
		String baseURL = request.getRequestURL().toString();
		// Dereferences the lookup directly, so a caller must first have confirmed the key with
		// checkAPIKey.
		OAuth oauth = new OAuth(oauthParameters.get(OAuthField.OAUTH_API_KEY),
						thirdParty.get(oauthParameters.get(OAuthField.OAUTH_API_KEY)).getSecretKey(),
						baseURL);
		try {
			String baseString = oauth.getBaseString(request.getMethod(),baseURL , signedParameters);
			SignatureMethod smethod = SignatureMethod.newMethod(
						oauthParameters.get(OAuthField.OAUTH_SIGNATURE_METHOD));
			// An encoding or signing failure is logged and ends in null, which checkSignature
			// treats as a mismatch.
			return smethod.sign(baseString, oauth.getOauthSecretKey());
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage());
		} catch (SignatureFailedException e) {
			logger.error(e.getMessage());
		}
		return null;
	}
	
	/**
	 * Returns true as soon as one of the six required names is absent.
	 */
	private boolean missOAuthParameters(Map<String,String[]> parameterMap){
		boolean isMissedField = false;
		for(String oAuthKey : oauthParametersSet){
			if(!parameterMap.containsKey(oAuthKey)){
				isMissedField = true;
				break;
			}
		}
		return isMissedField;
	}
	
	/**
	 * Needs exactly one value, and only HMAC-SHA1 is accepted.
	 */
	private boolean isSigMethodSupport(Map<String,String[]> parameterMap){
		String[] methods = parameterMap.get(OAuthField.OAUTH_SIGNATURE_METHOD);
		if (methods != null && methods.length == 1) {
			return SUPPORT_SIG_METHOD.contains(methods[0]);
		}
		return false;
	}
	
	/**
	 * Needs exactly one value, present as a key in the table loaded by loadThirdParty.
	 */
	private boolean checkAPIKey(Map<String,String[]> parameterMap){
		String[] apiKeys = parameterMap.get(OAuthField.OAUTH_API_KEY);
		if (apiKeys != null && apiKeys.length == 1) {
			return thirdParty.containsKey(apiKeys[0]);
		}
		return false;
	}
	
	/**
	 * Returns false for a missing, repeated, non-numeric or out-of-window timestamp.
	 */
	private boolean checkTimeStamp(Map<String,String[]> parameterMap){
	
		try {
			String[] timestamps = parameterMap.get(OAuthField.OAUTH_TIMESTAMP);
			if(timestamps == null || timestamps.length != 1){
				return false;
			}
			int timestamp = Integer.parseInt(timestamps[0]);
			
			// With current time 1000, timestamp 1119 gives 119 and passes, while 880 gives 120 and
			// fails.
			if (Math.abs(OAuth.getUnixStamp() - timestamp) < DEFAULT_TIME_TOLERANCE) {
				return true;
			}
		} catch (NumberFormatException e) {
			logger.error(e.getMessage());
		}
		return false;
	}
	
	/**
	 * Returns false for a missing or repeated nonce; otherwise the cache decides, recording the
	 * nonce as a side effect.
	 */
	private boolean checkNonce(Map<String,String[]> parameterMap){
		String[] nonces = parameterMap.get(OAuthField.OAUTH_NONCE);
		if (nonces != null && nonces.length == 1) {
			return !cache.isExist(nonces[0]);
		}
		return false;
	}
	
	@Override
	public void init(FilterConfig config) throws ServletException {
		filterConfig = config;
		// Names a class that is created through its no-argument constructor and must implement
		// ICache.
		String cacheClassName = filterConfig.getInitParameter("cache");
		try {
			// Failing to create it becomes a ServletException, so the filter is not put into
			// service.
			cache = (ICache)Class.forName(cacheClassName).newInstance();
		} catch (InstantiationException e) {
			logger.error(e.getMessage());
			throw new ServletException(e);
		} catch (IllegalAccessException e) {
			logger.error(e.getMessage());
			throw new ServletException(e);
		} catch (ClassNotFoundException e) {
			logger.error(e.getMessage());
			throw new ServletException(e);
		}
		// Runs after the cache is set, reading from filterConfig, which must already be assigned.
		loadThirdParty();
	}
	
	/**
	 * Reads a JSON array of ThirdParty records from the classpath resource named by
	 * "third_party_file" and indexes them by API key; on a file error it only logs, leaving the
	 * table unchanged.
	 */
	@SuppressWarnings("unchecked")
	public void loadThirdParty()
	{
		try {
			String thirdPartyFilePath = filterConfig.getInitParameter("third_party_file");
			String path = this.getClass().getClassLoader().getResource(thirdPartyFilePath).getPath();
			logger.debug("Path is {}",path);
			// The resource URL path is percent-encoded, so for example %20 becomes a space before
			// the file is opened.
			path = URLDecoder.decode(path,"utf-8");
			try (JsonReader jsonReader = new JsonReader(new FileReader(path))) {
				List<ThirdParty> thirdPartyList = new Gson().fromJson(jsonReader, new TypeToken<List<ThirdParty>>(){}.getType());
				// A later record with the same API key replaces an earlier one.
				for (ThirdParty party : thirdPartyList) {
					thirdParty.put(party.getApiKey(), party);
				}
			}
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			logger.debug(e.getMessage());
		} catch (IOException e) {
			logger.debug(e.getMessage());
		}
	}

	@Override
	public void destroy() {
		logger.debug("OAuth filter destroy!!!");
	}

}
