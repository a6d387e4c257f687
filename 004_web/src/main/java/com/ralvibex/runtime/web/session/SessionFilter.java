/*
 * Wraps each request so that getSession is served by the shared session manager instead of the
 * container. After the rest of the chain has run, the filter has the manager write cookies and
 * sync the session to its cache. If no SessionManager bean exists, requests pass through
 * unchanged.
 */
package com.ralvibex.runtime.web.session;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * session处理过滤器
 */
public class SessionFilter implements Filter {
	
	/**
	 * 	会话管理器
	 */
	private SessionManager sessionManager;
	
	/**
	 * 日志对象
	 */
	private final Logger logger = LoggerFactory.getLogger(SessionFilter.class);

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		// With no manager, the container's own session handling applies.
		if (sessionManager == null) {
			chain.doFilter(request, response);
			return;
		}

		// The cast assumes the filter is mapped only to HTTP requests.
		HttpServletRequest req = (HttpServletRequest) request;

		//包装成sessionhttpservletrequest
		SessionHttpServletRequest sessionRequest = new SessionHttpServletRequest(req,
				(HttpServletResponse) response, sessionManager);
		
		// The finally block means the cache and cookies are synced even when a later filter or
		// servlet throws.
		try {
			//执行下一个过滤
			chain.doFilter(sessionRequest, response);
		} finally {
			//最后一个执行sessionmanager的last，用于更新cookie和缓存
			sessionManager.last(sessionRequest,
					(HttpServletResponse) response);
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		ApplicationContext context = WebApplicationContextUtils
				.getWebApplicationContext(filterConfig.getServletContext());
		
		//获取会话管理器
		try {
			// The manager is looked up by type once, when the filter is initialized. It is then
			// reused for every request.
			sessionManager = context.getBean(SessionManager.class);
		}catch (NoSuchBeanDefinitionException e) {
			// A missing bean is logged, not rethrown, so the application still starts without
			// shared sessions.
			logger.info("未找到sessionManager,不支持会话共享");
		}
	}

}
