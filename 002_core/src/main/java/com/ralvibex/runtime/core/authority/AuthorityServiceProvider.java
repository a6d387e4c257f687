package com.ralvibex.runtime.core.authority;

/**
 * 获取当前用户的权限，有可以通过调用接口进行获取但另几种方式
 * 1. 从数据库读取，
 * 2. 调用服务接口
 */
public interface AuthorityServiceProvider {

    /**
     * 判断是否对某个资源有权限
     * @param authority authority
     * @return 返回true 表是当前用户有权限，否则木有
     */
    boolean hasAuthority(String authority);
}
