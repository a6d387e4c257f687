package com.ralvibex.runtime.core.authority;

import java.util.Set;

/**
 * 进行权限检测的接口，
 */
public interface AuthorizationProvider {

    /**
     * 判断是否对某物体有如指定的权限
     * @param principal 面前用户身份
     * @param requireOfAuthority 对某物体需求的权限
     * @return 返回权限检测结果
     */
    boolean check(Principal principal, Set<String> requireOfAuthority);
}
