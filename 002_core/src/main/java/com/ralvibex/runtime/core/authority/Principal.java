package com.ralvibex.runtime.core.authority;

/**
 * 实体接口，表示一种身份，也可以理解为是个用户
 */
public interface Principal {

    /**
     * 获取实体的身份号，这个是能标识用户的一个唯一标示，比如工号工号等
     * @return 实体号
     */
    String getId();

    /**
     * 获取实体的名字，这个木有约定义，随便搞
     * @return 实体名字
     */
    String getName();
}
