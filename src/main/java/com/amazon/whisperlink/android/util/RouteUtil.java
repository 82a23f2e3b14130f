package com.amazon.whisperlink.android.util;

import com.amazon.whisperlink.service.Route;

public class RouteUtil {

    /**
     * @return a route that names a device by its hardware (MAC) address only
     */
    public static Route createRouteWithMacAddr(String macAddr) {
        Route route = new Route();
        route.setHardwareAddr(macAddr);
        return route;
    }
}
