package com.ralvibex.runtime.core.authority;

import java.util.Set;

/**
 * 物体载体提供接口
 */
public interface SecurableProvider {

    /**
     * 获取一个物体需要的所需要的权限
     * @param securable 物体载体，供raw的object类型，使用者自行约定
     * @return 返回物体需要的权限资源标示，通常以字符串资数组表示
     */
    Set<String> requireOf(Object securable);
}
