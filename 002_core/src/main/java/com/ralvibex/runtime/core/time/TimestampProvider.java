package com.ralvibex.runtime.core.time;

import java.util.Date;

/**
 * 当前时间戳提供者接口
 * 
 * 
 */
public interface TimestampProvider {

    /**
     * 返回当前时间戳
     * 
     * @return
     */
    Date currentTimestamp();

}
