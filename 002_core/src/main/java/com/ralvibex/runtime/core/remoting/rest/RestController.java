/*
 * Spring MVC base controller that serves beans annotated with Remote as JSON endpoints under
 * api/rest/{facade}/{method}. At startup it scans its bean factory and every listable ancestor.
 * Each method of each interface listed in Remote is registered under the key
 * "InterfaceSimpleName/methodName". A request is looked up by that key and its body is read once,
 * checked against a signature when required, and parsed into a RequestMessage whose data becomes
 * the method's only argument. The result or exception is wrapped in a ResponseMessage and written
 * as JSON, while the tracer header is bound to LoggingTracer for the duration of the call.
 */
package com.ralvibex.runtime.core.remoting.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ralvibex.runtime.ApplicationException;
import com.ralvibex.runtime.BaseException;
import com.ralvibex.runtime.ModuleException;
import com.ralvibex.runtime.Remote;
import com.ralvibex.runtime.Signature;
import com.ralvibex.runtime.core.logging.LoggingTracer;
import com.ralvibex.runtime.core.remoting.spi.SignatureProvider;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.servlet.ServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.HierarchicalBeanFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.NativeWebRequest;

@Controller
public abstract class RestController implements InitializingBean,
		BeanFactoryAware {

	protected static final String MIME = "application/json";

	public RestController() {
		Class<?> clz = this.getClass();
		RequestMapping mapping = AnnotationUtils.findAnnotation(clz,
				RequestMapping.class);
		if (mapping != null)
			throw new BaseException("不允许在" + RestController.class.getName()
					+ "的子类设置@RequestMapping");

	}

	/**
	 * A request to api/rest/UserFacade/find yields facade "UserFacade" and method "find", and
	 * reaches the holder registered under "UserFacade/find".
	 */
	@RequestMapping("api/rest/{facade}/{method}")
	public void execute(NativeWebRequest request, OutputStream out,
			@PathVariable String facade, @PathVariable String method)
			throws Throwable {
		try {
			// The caller's trace id is continued when the header carries one; otherwise a fresh
			// trace is started.
			String tracer = request.getHeader(RestUtils.X_REST_TRACER);
			if (!StringUtils.isEmpty(tracer)) {
				LoggingTracer.set(tracer);
			} else {
				LoggingTracer.start();
			}
			ResponseMessage resp = doExecute(request, facade, method);
			String s = this.gson.toJson(resp);
			// The JSON is copied straight to the response stream as UTF-8 rather than returned
			// through a message converter.
			IOUtils.copy(new StringReader(s), out, StandardCharsets.UTF_8);
		} finally {
			// Runs even when doExecute throws, so the trace set above is removed on every path.
			LoggingTracer.remove();
		}
	}

	/**
	 * An unknown key throws and is left to handleException. Any failure during the reflective call
	 * is folded into a failed ResponseMessage instead of propagating.
	 */
	public ResponseMessage doExecute(NativeWebRequest request, String facade,
			String method) throws Throwable {
		long now = System.currentTimeMillis();
		String name = facade + "/" + method;
		RestServiceHolder holder = this.servicesMapping.get(name);
		if (holder == null) {
			throw new BaseException("REST服务不存在:" + name);
		}
		RequestMessage<JsonElement> param = toRequestMessage(request, holder);
		// Only the first parameter type is used to decode data, and it is the generic type, so a
		// List<Foo> parameter gets Foo elements. Methods without parameters are invoked with an
		// empty array.
		Object[] p = new Object[0];
		if (holder.getMethod().getGenericParameterTypes().length > 0)
			p = new Object[] { this.gson.fromJson(param.getData(), holder
					.getMethod().getGenericParameterTypes()[0]) };
		Throwable ex = null;
		ResponseMessageBuilder builder = ResponseMessageBuilder.custom();
		try {
			Object result = holder.getMethod().invoke(holder.getService(), p);
			builder.data(result);
		} catch (InvocationTargetException e) {
			ex = e.getCause();
		} catch (Exception e) {
			ex = e;
		}
		if (ex != null) {
			this.logger.info(ex.getMessage(), ex);
			// The exception types are checked in this order. ApplicationException gives code "2".
			// ModuleException gives "3" together with its module code and module error code.
			// Anything else gives "1". Every failure also gets the message and the stack.
			if (ex instanceof ApplicationException)
				builder.code(RestErrorCodes.APPLICATION_ERROR);
			else if (ex instanceof ModuleException) {
				builder.code(RestErrorCodes.MODEL_ERROR);

				builder.fail().moduleCode(((ModuleException) ex).getModuleCode())
						.stack(ex);

				builder.fail()
						.moduleErrorCode(((ModuleException) ex).getModuleErrorCode())
						.stack(ex);
			} else {
				builder.code(RestErrorCodes.ERROR);
			}
			builder.fail().message(ex.getMessage()).stack(ex);
		}
		ResponseMessage resp = builder.build();

		// The elapsed time is wall-clock milliseconds from entry into doExecute, so it includes
		// body reading, signature checking and JSON parsing.
		this.logger
				.info("complete request,requestURI={},time={},success={},code={},moduleCode={},moduleErrorCode={},message={}",
						new Object[] { name,
								System.currentTimeMillis() - now,
								resp.isSuccess(),
								resp.getCode(), resp.getModuleCode(),
								resp.getModuleErrorCode(), resp.getMessage() });

		return resp;
	}

	/**
	 * Catches exceptions that escape a handler method, such as an unknown service, an empty body,
	 * bad JSON or a failed signature check. They are returned as a JSON failure with code ERROR.
	 */
	@ExceptionHandler({ java.lang.Exception.class })
	@ResponseBody
	public ResponseMessage handleException(Exception ex) {
		this.logger.error("服务器错误:" + ex.getClass().getName() + ",message="
				+ ex.getMessage(), ex);
		return ResponseMessageBuilder.custom().fail().code(RestErrorCodes.ERROR)
				.message(ex.getMessage()).stack(ex).build();
	}

	/**
	 * The signature provider is fetched before scanning. The scan needs setBeanFactory to have
	 * received a ListableBeanFactory; otherwise beanFactory is still null here.
	 */
	public void afterPropertiesSet() throws Exception {
		this.signatureProvider = getSignatureServiceProvider();
		autoscan(this.beanFactory);
	}

	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {

		if (beanFactory instanceof ListableBeanFactory) {
			this.beanFactory = (ListableBeanFactory) beanFactory;
		} else {
			this.logger
					.info("RestController not running in a ListableBeanFactory: autodetection not available.");
		}
	}

	/**
	 * Hook for subclasses. The default null makes every interface annotated with Signature fail in
	 * verify.
	 */
	protected SignatureProvider getSignatureServiceProvider() {
		return null;
	}

	/**
	 * Calls getBean for every bean name of the factory. AopUtils sees through proxies, and Remote
	 * may sit on a superclass of the bean. Parents are scanned after the child, and keys already
	 * taken are kept, so a child's service wins over a parent's service for the same interface
	 * simple name.
	 */
	private void autoscan(ListableBeanFactory factory) {

		String[] beanNames = factory.getBeanNamesForType(Object.class);
		for (String beanName : beanNames) {
			Object bean = factory.getBean(beanName);
			if (bean == null) {
				this.logger.warn("获取name={}的bean为null", beanName);
			} else {
				Class<?> beanType = AopUtils.getTargetClass(bean);
				Class<?> clazz = AnnotationUtils
						.findAnnotationDeclaringClass(Remote.class, beanType);
				// Interface-typed beans are skipped. Every class listed in Remote must be an
				// interface, or startup fails.
				if (clazz != null && !beanType.isInterface()) {
					Remote remote = AnnotationUtils.getAnnotation(
							clazz, Remote.class);
					for (Class<?> iface : remote.interfaces()) {
						if (iface.isInterface()) {
							// getMethods includes inherited interface methods. Overloads share one
							// key, so only the first overload met is registered.
							for (Method m : iface.getMethods())
								register(iface, bean, m);
						} else {
							throw new BaseException("@Remote的interfaces不正确,"
									+ iface + "不是一个interface");
						}
					}
				}
			}
		}
		if (factory instanceof HierarchicalBeanFactory) {
			HierarchicalBeanFactory hbf = (HierarchicalBeanFactory) factory;
			if (hbf.getParentBeanFactory() instanceof ListableBeanFactory)
				autoscan((ListableBeanFactory) hbf.getParentBeanFactory());
		}
	}

	/**
	 * A null signature is rejected before the provider is consulted. Otherwise the provider checks
	 * the raw body bytes against authId.
	 */
	private void doVerify(String authId, byte[] sign, InputStream data) {
		if (sign == null) {
			throw new BaseException("此接口需要签名但是签名为空");
		}
		if (!this.signatureProvider.verfy(authId, data, sign))
			throw new BaseException("验证签名失败:" + authId);
	}

	private RequestMessage<JsonElement> toRequestMessage(
			NativeWebRequest request, RestServiceHolder holder)
			throws IOException {
		// The body is read into memory once, so the same bytes serve both the signature check and
		// JSON parsing.
		InputStream input = request.getNativeRequest(ServletRequest.class).getInputStream();

		byte[] data = IOUtils.toByteArray(input);

		// Verification runs before the body is logged or parsed.
		verify(request, holder, data);
		String json = IOUtils.toString(data, "utf-8");
		this.logger.info("received json:" + json);
		if (StringUtils.isEmpty(json)) {
			throw new BaseException("报文数据为空");
		}
		try {
			// data stays a JsonElement here and is decoded later with the target method's
			// parameter type.
			return this.gson.fromJson(json, this.template);
		} catch (JsonSyntaxException e) {
			throw new BaseException("报文格式不正确", e);
		}
	}

	private void verify(NativeWebRequest request, RestServiceHolder holder,
			byte[] data) {
		// The Signature annotation is looked up on the registered interface, not on the
		// implementing bean.
		Signature signature = AnnotationUtils.getAnnotation(holder
				.getIface(), Signature.class);
		if (signature != null) {
			if (this.signatureProvider == null) {
				throw new BaseException("此接口需要签名但是未配置签名验证");
			}
			// The auth id and the Base64 signature both come from the X-Rest headers.
			String authId = request.getHeader(RestUtils.X_REST_AUTH_ID);
			String base64 = request.getHeader(RestUtils.X_REST_SIGN);
			byte[] sign = Base64.decodeBase64(base64);
			doVerify(authId, sign, new ByteArrayInputStream(data));
		}
	}

	/**
	 * The key uses the simple name, so interfaces with the same simple name in different packages
	 * share a key, and the first one registered keeps it.
	 */
	private void register(Class<?> iface, Object bean, Method method) {
		RestServiceHolder holder = new RestServiceHolder();
		holder.setIface(iface);
		holder.setService(bean);
		holder.setMethod(method);
		String mapping = iface.getSimpleName() + "/" + method.getName();
		if (!this.servicesMapping.containsKey(mapping))
			register(mapping, holder);
	}

	/**
	 * Duplicates are logged and ignored, so the first mapping for a key is kept.
	 */
	private void register(String mapping, RestServiceHolder holder) {
		if (this.servicesMapping.containsKey(mapping)) {
			this.logger.info("地址:" + mapping + "重复映射");
			return;
		}
		this.servicesMapping.put(mapping, holder);
		this.logger.info("mapping rest service:" + mapping);
	}

	private final Logger logger = LoggerFactory
			.getLogger(RestController.class);
	private ListableBeanFactory beanFactory;
	private SignatureProvider signatureProvider;
	private Gson gson = RestUtils.buildGson();
	/**
	 * An anonymous TypeToken subclass captures the generic type RequestMessage<JsonElement> for
	 * Gson.
	 */
	private Type template = new TypeToken<RequestMessage<JsonElement>>() {
	}.getType();

	/**
	 * Written during afterPropertiesSet and read by every request afterwards.
	 */
	private HashMap<String, RestServiceHolder> servicesMapping = new HashMap<>();

	/**
	 * Holds the registered interface, the bean that serves it and the interface method that is
	 * invoked reflectively.
	 */
	private static class RestServiceHolder {
		private Class<?> iface;
		private Object service;
		private Method method;

		public Class<?> getIface() {
			return this.iface;
		}

		public void setIface(Class<?> iface) {
			this.iface = iface;
		}

		public Object getService() {
			return this.service;
		}

		public void setService(Object service) {
			this.service = service;
		}

		public Method getMethod() {
			return this.method;
		}

		public void setMethod(Method method) {
			this.method = method;
		}
	}
}
