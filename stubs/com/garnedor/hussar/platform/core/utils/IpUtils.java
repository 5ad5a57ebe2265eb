// Stand-in for the platform's IP utilities, which no registry serves: only the members this library calls.
package com.garnedor.hussar.platform.core.utils;

import com.garnedor.hussar.support.exception.HussarException;

import javax.servlet.http.HttpServletRequest;

public final class IpUtils {

    private IpUtils() {
    }

    public static String getIp(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    /**
     * 点分十进制IPv4地址转为数值，其他格式抛出HussarException
     */
    public static long convertStrIpToLong(String ip) {
        String[] parts = ip == null ? new String[0] : ip.split("\\.", -1);
        if (parts.length != 4) {
            throw new HussarException("不是合法的IPv4地址: " + ip);
        }
        long value = 0;
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                throw new HussarException("不是合法的IPv4地址: " + ip);
            }
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }
}
