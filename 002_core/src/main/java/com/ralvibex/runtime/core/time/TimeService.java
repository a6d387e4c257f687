package com.ralvibex.runtime.core.time;

import java.util.Date;

/**
 * 时间服务
 * 
 * 
 */
public interface TimeService {

    /**
     * 返回当前时间戳
     * 
     * @return
     */
    Date currentTimestamp();
}
