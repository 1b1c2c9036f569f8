/*
 * Base for the account API requests, where each subclass chooses the HTTP method, path and
 * response type. url() joins the configured account base URL with restMethod(). body() either
 * serializes the bean itself to JSON, for POST requests with no contentType, or returns what
 * mEntity writes when a subclass declares a contentType. genericType() reads the subclass's type
 * argument so the caller can tell which class to parse the reply into, for example ResponseBean
 * for LogoutRequestBean.
 */
package com.torsazo.appstore.account.network.api;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.torsazo.appstore.account.network.RequestEntity;
import com.torsazo.appstore.util.ApiConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;

public abstract class RequestBean<T> implements Serializable {
	private static final String PROTOCOL_CHARSET = "utf-8";
	/**
	 * Only body() reads this, and only when contentType() returns non-null.
	 */
	protected RequestEntity mEntity = new RequestEntity();

	/**
	 * POST is the only method for which body() sends this bean as JSON.
	 */
	public int method() {
		return Request.Method.POST;
	}
	public String restMethod() {
		return null;
	}

    public String url() {
		// The two strings are joined as they are: restMethod "logout" gives accountUrl followed
		// directly by "logout".
		return ApiConfig.Endpoints.accountUrl + restMethod();
    }

	/**
	 * Without a contentType the body is this bean as UTF-8 JSON for POST, otherwise null. With
	 * a contentType it is whatever mEntity writes.
	 */
	public byte[] body() {
		if (contentType() == null) {
			String paramsString = null;
			if (method() == Request.Method.POST) {
				// fastjson builds the JSON from the bean's getters, so every subclass getter
				// becomes a property and @JSONField renames it.
				paramsString = JSON.toJSONString(this);
			}
			if (paramsString != null) {
				try {
					return paramsString.getBytes(PROTOCOL_CHARSET);
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}

		} else {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			try {
				// An IOException is swallowed, so whatever bytes were written before the failure
				// are still returned.
				mEntity.writeTo(bOut);
			} catch (IOException e) {
			}
			return bOut.toByteArray();
		}
		return null;
	}

	public String contentType() {
		return null;
	}

	@SuppressWarnings("rawtypes")
	public Class<?> genericType() {
		// This works only for a direct parameterized subclass; a class that extends a subclass
		// without type arguments gets null.
		Type superClass = getClass().getGenericSuperclass();
		if (superClass instanceof ParameterizedType) {
			Type[] types = ((ParameterizedType) superClass)
					.getActualTypeArguments();
			if (types.length < 1) {
				throw new RuntimeException(
						"Index outof bounds in RequestBean!");
			}
			// If the type argument is itself parameterized, such as List<X>, it is not a Class, so
			// the result is null.
			return types[0] instanceof Class ? (Class) types[0] : null;
		}
		return null;
	}

	/**
	 * URL-encodes a parameter value
	 */
	protected String encodeParameter(String value){
		try {
			// Form-style UTF-8 encoding, so a space becomes "+" and "@" becomes "%40".
			return URLEncoder.encode(value, PROTOCOL_CHARSET);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	
	public String getAppkey() {
		return "YOUR_APP_KEY";
	}
}
