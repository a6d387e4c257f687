package com.ralvibex.runtime.web.session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 可缓存session的http servlet request(实现真正的session创建、销毁、更新)
 */
public class SessionHttpServletRequest extends HttpServletRequestWrapper {
	/**
	 *  未指定
	 */
	private static final String UNKNOWN = "UNKNOWN";

	/**
	 * 	已创建
	 */
	private static final String CREATED = "created";
	
	/**
	 * 未创建
	 */
	private static final String UNCREATED = "uncreated";
	
	/**
	 * 会话管理
	 */
	private SessionManager sessionManager;

	/**
	 * session对象
	 */
	private HttpSession session;

	/**
	 * 创建状态
	 * 
	 * @see #UNKNOWN
	 * @see #CREATED
	 * @see #UNCREATED
	 */
	private String sessionStatus = UNKNOWN;
	
	/**
	 * http response
	 */
	private HttpServletResponse response;

	/**
	 * 构造
	 * 
	 * @param request	servlet请求
	 * @param response	servlet响应
	 * @param sessionManager	会话管理
	 */
	public SessionHttpServletRequest(HttpServletRequest request,
			HttpServletResponse response, SessionManager sessionManager) {
		super(request);
		this.response = response;
		this.sessionManager = sessionManager;
	}
	
	@Override
	public HttpSession getSession() {
		// Defaults to creating a session, as HttpServletRequest.getSession() does.
		return getSession(true);
	}

	@Override
	public HttpSession getSession(boolean create) {
		//如果缓存中有sesson对象,直接返回
		if (session != null && !(create && ((CustomHttpSession) session).invalidated())) {
			return session;
		}
		// An invalidated session is evicted and its cookie cleared before a new one is created.
		if (session != null) {
			sessionManager.last(this, response);
		}

		//先前已尝试创建但没有成功，直接返回
		if (sessionStatus == UNCREATED && !create) {
			// A lookup without create that already failed is not repeated; a later create=true
			// call still asks the manager. sessionStatus only ever holds the three constants, so
			// comparing with == works.
			return session;
		}
		
		//创建新session
		session = sessionManager.getSession(this, response, create);
		if (session != null) {
			sessionStatus = CREATED;
		} else {
			sessionStatus = UNCREATED;
		}

		return session;
	}
}
