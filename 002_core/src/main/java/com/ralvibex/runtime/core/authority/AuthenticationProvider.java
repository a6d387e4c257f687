package com.ralvibex.runtime.core.authority;

/**
 * 身份认证接口
 */
public interface AuthenticationProvider {
    /**
     * 认证传入的身份凭证，返回实体主体
     * @param credentials 身份凭证，这个必须由使用者确定值干什么用的
     * @return 实体身份
     */
    Principal auth(Object credentials);

    /**
     * 返回当前实体主体
     * @return 当前实体身份
     */
    Principal currentPrincipal();
}
