/*
 * Holds session attributes in a map, along with times and state in plain fields. It is
 * serializable so a cache can store it. The session manager sets its id, new flag, servlet context
 * and access time before handing it out. The transient new flag, invalidated flag and servlet
 * context are not serialized. After deserialization they read false and null until set again. Most
 * attribute and time accessors throw once the session is invalidated.
 */
package com.ralvibex.runtime.web.session;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * session
 */
public class CustomHttpSession implements HttpSession, Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * 创建时间
	 */
	private long creationTime = System.currentTimeMillis();

	/**
	 * 会话ID
	 */
	private String id;
	
	/**
	 * 最后访问时间
	 */
	private long lastAccessedTime = creationTime;

	/**
	 * 最大无效时间(秒)
	 */
	private int maxInactiveInterval;
	
	/**
	 * servlet上下文
	 */
	private transient ServletContext servletContext;

	/**
	 * 是否是新创建的session
	 */
	private transient boolean isNew = false;

	/**
	 * 是否已经失效
	 */
	private transient boolean invalidated = false;
	
	/**
	 * session数据
	 */
	private HashMap<String, Object> data = new HashMap<String, Object>();

	/**
	 * 构造
	 */
	public CustomHttpSession() {
	}

	/**
	 * 设置会话ID
	 * 
	 * @param id
	 *            会话ID
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 设置是否是新会话
	 * 
	 * @param isNew
	 *            是否是新会话
	 */
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * 设置servlet上下文
	 * 
	 * @param servletContext
	 *            servlet上下文
	 */
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * 设置最后访问时间
	 * 
	 * @param lastAccessedTime
	 *            最后访问时间(毫秒)
	 */
	public void setLastAccessedTime(long lastAccessedTime) {
		this.lastAccessedTime = lastAccessedTime;
	}

	/**
	 * session是否过期
	 * 
	 * @return true:已过期,false:未过期
	 */
	public boolean expired() {
		// Expiry counts maxInactiveInterval seconds from the last access: last accessed at
		// 1,000,000 ms with 1,800 s means expired after 2,800,000 ms.
		if (lastAccessedTime + maxInactiveInterval * 1000L < System
				.currentTimeMillis()) {
			// Expiry depends only on maxInactiveInterval and lastAccessedTime. An interval of zero
			// or less makes the session expired as soon as any time has passed since the last
			// access.
			return true;
		}
		return false;
	}

	/**
	 * 是否已无效
	 * 
	 * @return true:已无效,false:有效
	 */
	public boolean invalidated() {
		// Unlike the accessors, this never throws. That lets the manager check the state after
		// invalidation and evict the session.
		return invalidated;
	}

	@Override
	public Object getAttribute(String name) {
		checkInvalidated();
		return data.get(name);
	}

	@Override
	public Enumeration getAttributeNames() {
		checkInvalidated();
		
		// The enumeration reads live from the key set. Changing attributes while enumerating makes
		// the HashMap iterator throw ConcurrentModificationException.
		final Iterator iterator = data.keySet().iterator();
		return new Enumeration() {
			public boolean hasMoreElements() {
				return iterator.hasNext();
			}

			public Object nextElement() {
				return iterator.next();
			}
		};
	}

	@Override
	public long getCreationTime() {
		checkInvalidated();
		
		return creationTime;
	}

	/**
	 * This does not check invalidation, so the id stays readable for cache eviction and cookie
	 * cleanup.
	 */
	@Override
	public String getId() {
		return id;
	}

	@Override
	public long getLastAccessedTime() {
		checkInvalidated();
		
		return lastAccessedTime;
	}

	@Override
	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public HttpSessionContext getSessionContext() {
		// Always throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getValue(String name) {
		checkInvalidated();
		
		return data.get(name);
	}

	@Override
	public String[] getValueNames() {
		checkInvalidated();
		
		// The attribute names are returned in a new array, so later changes to the session do not
		// affect it.
		return data.keySet().toArray(new String[0]);
	}

	@Override
	public void invalidate() {
		checkInvalidated();
		
		// Attribute data is kept and only the flag is set. A second call throws because of the
		// check above.
		invalidated = true;
	}

	@Override
	public boolean isNew() {
		checkInvalidated();
		
		return isNew;
	}

	@Override
	public void putValue(String name, Object value) {
		checkInvalidated();
		
		data.put(name, value);
	}

	@Override
	public void removeAttribute(String name) {
		checkInvalidated();
		
		data.remove(name);
	}

	@Override
	public void removeValue(String name) {
		checkInvalidated();
		
		data.remove(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		checkInvalidated();
		
		data.put(name, value);
	}

	@Override
	public void setMaxInactiveInterval(int interval) {
		// The interval is in seconds and is multiplied by 1000 in expired. It is not checked
		// against invalidation.
		this.maxInactiveInterval = interval;
	}

	/**
	 * 检查是否已无效
	 */
	private void checkInvalidated() {
		// Every guarded accessor calls this first, so after invalidate they all throw
		// IllegalStateException.
		if (invalidated) {
			throw new IllegalStateException("session was invalidated");
		}
	}
}
