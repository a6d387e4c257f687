/*
 * Calls a remote service over HTTP by posting the parameter, wrapped in a RequestMessage, as JSON
 * and then turning the JSON reply into the requested type. The public execute overloads all lead
 * into doExecute, which builds the request in makePost, sends it with a client from makeHttpClient
 * and parses the reply in doReadResponse. Each call creates and closes its own HTTP client, so
 * settings made through the setters apply to later calls. Failed replies become
 * ApplicationException, ModuleException or RestException according to their code, and transport
 * errors become remoting exceptions.
 */
package com.ralvibex.runtime.core.remoting.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.ralvibex.runtime.ApplicationException;
import com.ralvibex.runtime.ModuleException;
import com.ralvibex.runtime.core.logging.LoggingTracer;
import com.ralvibex.runtime.core.remoting.ReadTimeoutException;
import com.ralvibex.runtime.core.remoting.RemoteException;
import com.ralvibex.runtime.core.remoting.spi.SignatureProvider;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient {

	private static final Logger logger = LoggerFactory.getLogger(RestClient.class);

	private Gson gson;

	private Charset charset;

	private int connectTimeout;
	private int readTimeout;

	private SignatureProvider signatureProvider;

	private String defaultIdentity;

	/**
	 * Defaults are UTF-8 and 30000 ms (30 * 1000) for both the connect and read timeouts.
	 */
	public RestClient() {
		this.charset = Charset.forName("utf-8");
		this.connectTimeout = 30 * 1000;
		this.readTimeout = 30 * 1000;
		this.gson = RestUtils.buildGson();
	}

	public void setCharset(String charset) {
		this.charset = Charset.forName(charset);
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setDefaultIdentity(String defaultIdentity) {
		this.defaultIdentity = defaultIdentity;
	}

	public void setSignatureProvider(SignatureProvider signatureProvider) {
		this.signatureProvider = signatureProvider;
	}

	public <T> T execute(String address, Object param, Class<T> resultType) {
		return this.execute(address, param, (Type) resultType);
	}

	public <T> T execute(String address, Object param, Class<T> resultType, String identity) {
		return this.execute(address, param, (Type) resultType, identity);
	}

	/**
	 * Without an explicit identity, the configured default identity is used for the request.
	 */
	public <T> T execute(String address, Object param, Type resultType) {
		return this.execute(address, param, resultType, this.defaultIdentity);
	}

	/**
	 * Only RestException is caught here: it is logged with the address and rethrown as
	 * RemoteException, while other exceptions pass through unchanged.
	 */
	public <T> T execute(String address, Object param, Type resultType, String identity) {
		try {
			return this.doExecute(address, param, resultType, identity);
		} catch (RestException e) {
			logger.info("访问 " + address + " 时出现异常", e);
			throw new RemoteException(e);
		}
	}

	private <T> T doExecute(String address, Object param, Type resultType, String identity) {
		URL url = null;
		try {
			url = new URL(address);
		} catch (MalformedURLException e) {
			throw new RestException("wrong address: " + address, e);
		}

		RequestMessage<Object> req = new RequestMessage<Object>(param);
		String json = this.gson.toJson(req);

		HttpPost post = this.makePost(url, identity, json);

		CloseableHttpClient client = this.makeHttpClient();
		CloseableHttpResponse resp = null;
		InputStream input = null;
		try {
			logger.info("对远程地址:{} 发送请求:{}", address, json);
			resp = client.execute(post);

			// Any status other than 200 is a failure, and the body is not read.
			if (resp.getStatusLine().getStatusCode() != 200) {
				throw new RestException("http状态码不正确:" + resp.getStatusLine().getStatusCode());
			}

			input = resp.getEntity().getContent();
			return this.doReadResponse(address, resultType, input);

		} catch (ClientProtocolException e) {
			// ClientProtocolException and both timeout types are IOException subtypes, so these
			// catches must stay ahead of the generic IOException one for connect and read timeouts
			// to map to separate exceptions.
			throw new RemoteException(e);
		} catch (ConnectTimeoutException e) {
			throw new com.ralvibex.runtime.core.remoting.ConnectTimeoutException(e);
		} catch (SocketTimeoutException e) {
			throw new ReadTimeoutException(e);
		} catch (IOException e) {
			throw new RemoteException(e);
		} finally {
			// Closes input, response and client in that order; closeQuietly ignores null, which
			// covers failures that happen before these are assigned.
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(resp);
			IOUtils.closeQuietly(client);
		}
	}

	private CloseableHttpClient makeHttpClient() {
		// The connect timeout and socket (read) timeout apply to every request, in milliseconds.
		RequestConfig requestConfig = RequestConfig.copy(RequestConfig.DEFAULT).setConnectTimeout(this.connectTimeout)
				.setSocketTimeout(this.readTimeout).build();

		// Only the http scheme is registered, backed by RestConnectionSocketFactory.
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", RestConnectionSocketFactory.instance()).build();
		// A time-to-live of -1 means pooled connections never expire by age.
		PoolingHttpClientConnectionManager poolingmgr = new PoolingHttpClientConnectionManager(registry, null, null,
				null, -1L, TimeUnit.MILLISECONDS);

		HttpClientBuilder builder = HttpClientBuilder.create();
		builder.setMaxConnPerRoute(100).setMaxConnTotal(500);
		// Retries, redirects and cookies are turned off, so each request is sent once and a
		// redirect status reaches the 200 check as a failure.
		builder.disableAutomaticRetries().disableRedirectHandling().disableCookieManagement();

		// With NoConnectionReuseStrategy, no connection is kept after a response.
		CloseableHttpClient client = builder.setConnectionManager(poolingmgr).setDefaultRequestConfig(requestConfig)
				.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE).build();

		return client;
	}

	private HttpPost makePost(URL url, String identity, String json) {
		HttpPost post = new HttpPost(url.toString());
		// The same charset names the body encoding in the header and encodes the bytes, so the
		// header, the signature and the body match exactly.
		post.setHeader("Content-Type", "application/json; charset=" + this.charset.name());

		byte[] data = json.getBytes(this.charset);

		if (this.signatureProvider != null) {
			// The signature covers the exact body bytes and is sent Base64-encoded beside the
			// identity; without a provider, neither header is set.
			byte[] sign = this.signatureProvider.sign(identity, new ByteArrayInputStream(data));

			post.setHeader(RestUtils.X_REST_AUTH_ID, identity);
			post.setHeader(RestUtils.X_REST_SIGN, Base64.encodeBase64String(sign));
		}

		String tracer = LoggingTracer.get();
		// The tracer header is sent only when the current tracer value is non-empty.
		if (!StringUtils.isEmpty(tracer)) {
			post.setHeader(RestUtils.X_REST_TRACER, tracer);
		}

		post.setEntity(new ByteArrayEntity(data));

		return post;
	}

	private <T> T doReadResponse(String address, Type resultType, InputStream input) throws IOException {
		String json = IOUtils.toString(input, this.charset);

		// An empty body is an error; a non-empty one is logged cut to its first 1000 characters.
		if (StringUtils.isEmpty(json)) {
			throw new RestException("服务器返回空");
		}

		logger.info("接受远程地址:{} 的结果:{}", address, StringUtils.left(json, 1000));

		ResponseMessageStub resp;
		try {
			resp = this.gson.fromJson(json, ResponseMessageStub.class);
		} catch (JsonSyntaxException e) {
			throw new RestException("JSON格式错误", e);
		}

		// On failure, the stack text is logged when present, and then the code picks the
		// exception: APPLICATION_ERROR gives ApplicationException, MODEL_ERROR gives a
		// ModuleException with the module error code, and any other code gives RestException.
		if (!resp.isSuccess()) {
			if (resp.getStack() != null) {
				logger.info("访问 {} 时出现异常:code= {},moduleCode={},moduleErrorCode= {},message= {},stack= {}", address,
						resp.getCode(), resp.getModuleCode(), resp.getModuleErrorCode(), resp.getMessage(),
						resp.getStack());
			}

			if (RestErrorCodes.APPLICATION_ERROR.equals(resp.getCode())) {
				throw new ApplicationException(resp.getMessage());
			} else if (RestErrorCodes.MODEL_ERROR.equals(resp.getCode())) {
				throw new ModuleException(resp.getModuleErrorCode(), resp.getMessage());
			} else {
				throw new RestException(resp.getMessage(), resp.getCode());
			}
		}

		// Only the primitive void type returns null here; java.lang.Void still goes through
		// fromJson.
		if (resultType instanceof Class<?> && ((Class<?>) resultType).getName().equals("void")) {
			return null;
		}

		return this.fromJson(resp.getData(), resultType);
	}

	/**
	 * data stays a JsonElement until this point, so the result type decides how it is decoded;
	 * subclasses may override this conversion.
	 */
	protected <T> T fromJson(JsonElement json, Type resultType) {
		return this.gson.fromJson(json, resultType);
	}

	public static void main(String[] args) throws Exception {
		System.out.println(InetAddress.getByName("www.baidu.com"));
	}

}
