/*
 * For each call made through the proxy that RemoteServiceProxyFactorySupport builds, supplies a
 * client for the remote service, and looks the address up again in the configuration service every
 * time. The address prefix picks the protocol: httpinvoker:, hessian: or rest:. The text after the
 * prefix becomes the service URL or base address. Setters fill in the lookup inputs, timeouts and
 * signing options before first use, and each call builds a new client.
 */
package com.ralvibex.runtime.core.remoting;

import com.ralvibex.runtime.BaseException;
import com.ralvibex.runtime.core.config.Configuration;
import com.ralvibex.runtime.core.config.ConfigurationService;
import com.ralvibex.runtime.core.remoting.rest.RestProxyFactoryBean;
import com.ralvibex.runtime.core.remoting.spi.SignatureProvider;

import org.springframework.remoting.caucho.HessianProxyFactoryBean;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

public class RemoteServiceProxyFactoryBean<T> extends RemoteServiceProxyFactorySupport<T> {

	private String systemName;
	private ConfigurationService configurationService;
	private String configKey;
	private String defaultRemoteAddress;

	private Integer connectTimeout;
	private Integer readTimeout;

	private String identity;
	private SignatureProvider signatureProvider;

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public void setConfigurationService(ConfigurationService configurationService) {
		this.configurationService = configurationService;
	}

	public void setConfigKey(String configKey) {
		this.configKey = configKey;
	}

	public void setDefaultRemoteAddress(String defaultRemoteAddress) {
		this.defaultRemoteAddress = defaultRemoteAddress;
	}

	public void setConnectTimeout(Integer connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(Integer readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public void setSignatureProvider(SignatureProvider signatureProvider) {
		this.signatureProvider = signatureProvider;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected T getRemoteProxy() {
		// The lookup key defaults to the service interface's fully qualified name when no
		// configKey is set.
		String key = this.configKey;
		if (key == null) {
			key = this.serviceInterface.getName();
		}

		String remoteAddress = null;
		// Looks up the address for systemName, "service.address" and the key; when nothing is
		// present, defaultRemoteAddress is used, so one of the two must yield a non-null address
		// before startsWith runs.
		Configuration<String> config = this.configurationService.getString(this.systemName, "service.address", key);

		if (config.isPresent()) {
			remoteAddress = config.getValue();
		} else {
			remoteAddress = this.defaultRemoteAddress;
		}

		Object remoteService = null;
		if (remoteAddress.startsWith("httpinvoker:")) {
			// Cuts off the prefix, so "httpinvoker:" followed by a URL leaves just that URL.
			remoteAddress = remoteAddress.substring("httpinvoker:".length());
			HttpInvokerProxyFactoryBean bean = new HttpInvokerProxyFactoryBean();
			bean.setServiceInterface(this.serviceInterface);
			bean.setServiceUrl(remoteAddress);
			bean.afterPropertiesSet();
			remoteService = bean.getObject();
		} else if (remoteAddress.startsWith("hessian:")) {
			remoteAddress = remoteAddress.substring("hessian:".length());
			HessianProxyFactoryBean bean = new HessianProxyFactoryBean();

			bean.setServiceInterface(this.serviceInterface);
			bean.setServiceUrl(remoteAddress);
			// Overloading lets Hessian tell apart remote methods that share a name.
			bean.setOverloadEnabled(true);

			// Timeouts are applied only when set, so the Hessian defaults stay otherwise; the rest
			// branch passes them on as they are, null included.
			if (this.connectTimeout != null) {
				bean.setConnectTimeout(this.connectTimeout);
			}

			if (this.readTimeout != null) {
				bean.setReadTimeout(this.readTimeout);
			}

			bean.afterPropertiesSet();
			remoteService = bean.getObject();
		} else if (remoteAddress.startsWith("rest:")) {
			remoteAddress = remoteAddress.substring("rest:".length());
			RestProxyFactoryBean<T> bean = new RestProxyFactoryBean<T>();
			bean.setServiceInterface(this.serviceInterface);
			bean.setBaseAddress(remoteAddress);
			bean.setConnectTimeout(this.connectTimeout);
			bean.setReadTimeout(this.readTimeout);
			bean.setDefaultIdentity(this.identity);
			bean.setSignatureProvider(this.signatureProvider);

			// Any exception from creating the REST proxy is wrapped in RemoteException.
			try {
				remoteService = bean.getObject();
			} catch (Exception e) {
				throw new RemoteException(e);
			}
		}

		// An address with none of the three prefixes leaves remoteService null and ends here, with
		// the full address in the message.
		if (remoteService == null) {
			throw new BaseException("无法创建远程服务:" + remoteAddress);
		}

		return (T) remoteService;
	}

}
