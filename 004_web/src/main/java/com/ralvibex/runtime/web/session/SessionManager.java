package com.ralvibex.runtime.web.session;

import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.web.context.ServletContextAware;

/**
 * 基于Spring cache的会话管理器
 */
public class SessionManager implements ServletContextAware {
	/**
	 * 日志
	 */
	private Logger logger = LoggerFactory.getLogger(SessionManager.class);

	/**
	 *	session在cookie中的名字 
	 */
	private String cookieNameOfSessionId = "JSESSIONID";

	/**
	 * session最大持续毫秒数,默认30分钟
	 */
	private int maxInactiveInterval = 1000 * 60 * 30;

	/**
	 * servlet上下文
	 */
	private ServletContext servletContext;
	
	/**
	 * 缓存
	 */
	private Cache cache;
	
	/**
	 * 设置缓存
	 * @param cache	缓存
	 */
	public void setCache(Cache cache) {
		this.cache = cache;
	}

	/**
	 * 设置session最大持续毫秒数
	 * 
	 * @param maxInactiveInterval
	 *            最大持续毫秒数
	 */
	public void setMaxInactiveInterval(int maxInactiveInterval) {
		// The value is in milliseconds; new sessions get it in seconds, as HttpSession defines.
		this.maxInactiveInterval = maxInactiveInterval;
	}

	
	/**
	 * 设置session在cookie中的名称
	 * 
	 * @param cookieNameOfSessionId
	 *            session的key值
	 */
	public void setCookieNameOfSessionId(String cookieNameOfSessionId) {
		this.cookieNameOfSessionId = cookieNameOfSessionId;
	}

	/**
	 * 取session
	 * 
	 * @param request
	 *            http request
	 * @param response
	 *            http response
	 * @param create
	 *            没有session时是否创建
	 * @return session
	 */
	public HttpSession getSession(HttpServletRequest request,
			HttpServletResponse response, boolean create) {
		String sessionId = getSessionId(request);
		logger.debug("[{}]session=", request.getRequestURI(), sessionId);
		CustomHttpSession session = null;

		//如果sessionid不为空，尝试从缓存加载session对象
		if (!StringUtils.isEmpty(sessionId)) {
			// A cookie id that is missing from the cache or expired gives null here; a new session
			// is created below only when create is true.
			session = loadSession(sessionId);
		}

		//如果session为空且需要创建，创建新session
		if (create) {
			// The new session is marked new so configCookie writes its id cookie; it reaches the
			// cache only in last().
			if (session == null) {
				session = createNewSession(response);
				logger.debug("[{}]创建session{}", request.getRequestURI(), session.getId());
			}
		}

		//配置cookie
		configCookie(request, response, session);

		return session;
	}

	/**
	 * 最后执行(刷新到缓存,session转真时写入cookie,session转失效时清理cookie)
	 * 
	 * @param request
	 *            会话http request
	 * @param response
	 *            http reponse
	 */
	public void last(SessionHttpServletRequest request,
			HttpServletResponse response) {
		//取session
		CustomHttpSession session = (CustomHttpSession)request.getSession(false);
		
		//配置cookie
		configCookie(request, response, session);
		
		//同步session到缓存
		syncCache(session);
	}

	/**
	 * 同步session到缓存
	 * @param session session对象
	 */
	private void syncCache(CustomHttpSession session){
		if (session == null) {
			return;
		}
		
		//过期或是会话失效,清理缓存,否则同步session到缓存
		if (session.expired() || session.invalidated()) {
			// Expired or invalidated sessions are evicted so the id in the cookie can no longer
			// load them.
			cache.evict(session.getId());
		}else{
			logger.debug("同步session到缓存:{}", session.getId());
			// The whole session is written on every request, so changes made after this call are
			// not stored.
			cache.put(session.getId(), session);
		}
	}
	
	/**
	 * 配置cookie
	 * @param request http request
	 * @param response http response
	 * @param session session对象
	 */
	private void configCookie(HttpServletRequest request, HttpServletResponse response, CustomHttpSession session){
		// configCookie runs from getSession and again from last(), so a new session's cookie can
		// be added more than once in one response.
		if(session == null){
			return;
		}
		
		//如果session过期或失效,删除session cookie
		if(session.expired() || session.invalidated()){
			// Deletion relies on max-age 0 and the same name and path as the cookie written below.
			Cookie c = new Cookie(cookieNameOfSessionId, null);
			c.setMaxAge(0);
			//路径须与写入时一致,否则浏览器不会删除
			c.setPath(request.getContextPath() + "/");

			logger.debug("清理过期cookie:{}", session.getId());
			response.addCookie(c);
			return;
		}
		
		//如果session是新建的,写入cookie
		if (session.isNew()) {
			logger.debug("新session，写入cookie:{}", session.getId());
			
			// The path is the context path plus "/", e.g. "/app/", or "/" for the root context; no
			// max-age is set, so the cookie ends with the browser session.
			Cookie cookie = new Cookie(cookieNameOfSessionId, session.getId());
			cookie.setPath(request.getContextPath() + "/");

			response.addCookie(cookie);
		}
	}

	/**
	 * 从缓存加载session
	 * 
	 * @param sessionId
	 *            session id(来自cookie)
	 * @return session
	 */
	private CustomHttpSession loadSession(String sessionId) {
		CustomHttpSession session = null;
		
		try{
			// Cache read failures are logged and treated as no session, so a failing cache leads
			// to a fresh session rather than an error.
			session = cache.get(sessionId, CustomHttpSession.class);
		}catch(Exception e){
			//忽略异常
			logger.error("从cache读取session失败", e);
		}

		if (session == null) {
			logger.debug("从cache获取session为空:{}", sessionId);
			return null;
		}

		if (session.expired()) {
			cache.evict(sessionId);
			return null;
		}

		// Loaded sessions are never new; the servlet context is set again because it is transient.
		// This request counts as an access, so expiry runs from now.
		session.setNew(false);
		session.setLastAccessedTime(System.currentTimeMillis());
		session.setServletContext(servletContext);

		return session;
	}

	/**
	 * 创建会话
	 * @param response
	 *            http response
	 * @return 会话
	 */
	private CustomHttpSession createNewSession(HttpServletResponse response) {
		CustomHttpSession session = new CustomHttpSession();
		session.setId(createSessionId());
		session.setNew(true);
		session.setMaxInactiveInterval(maxInactiveInterval / 1000);
		session.setServletContext(servletContext);

		return session;
	}

	/**
	 * 创建会话ID
	 * 
	 * @return 会话ID
	 */
	private String createSessionId() {
		// Gives 32 uppercase hex characters, a random UUID with its four dashes removed.
		String uuid = UUID.randomUUID().toString();
		uuid = uuid.replace("-", "");
		uuid = uuid.toUpperCase();

		return uuid;
	}

	/**
	 * 取会话ID
	 * 
	 * @param request
	 *            http request
	 * @return 会话ID,没有返回null
	 */
	private String getSessionId(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null || cookies.length == 0) {
			return null;
		}

		// The first cookie with the configured name wins; later ones with the same name are
		// ignored.
		for (Cookie cookie : cookies) {
			if (cookieNameOfSessionId.equals(cookie.getName())) {
				return cookie.getValue();
			}
		}

		return null;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
}
