/*
 * Declares no methods and only groups three enum types that name outcomes reported by a network
 * layer: connection, scan and availability results for each transport, and success or failure of
 * authorization and configuration.
 */
package com.jalbebex.framework.service.connectivity;

public interface NetworkStatusManager {

    // Events thrown by Network layer.
    enum NetworkConnectEvent {
        WIFI_CONNECT_SUCCESS,
        WIFI_CONNECT_FAILURE,
        BT_CONNECT_SUCCESS,
        BT_CONNECT_FAILURE,
        BLE_CONNECT_SUCCESS,
        BLE_CONNECT_FAILURE,
        BLE_SCAN_FINISHED,
        BT_DISABLED,
        BT_NOT_AVAILABLE,
        BT_SCAN_STARTED,
        BT_SCAN_FINISHED,
        BLE_NOT_AVAILABLE,
        BLE_DATA_AVAILABLE,
        BLE_GATT_SERVICES_AVAILABLE,
        LAN_CONNECT_SUCCESS,
        LAN_CONNECT_FAILURE,
        LAN_WIFI_INFO_SUCCESS,
        LAN_WIFI_INFO_FAILURE
    }

    // Authorization Events.
    enum AuthorizationEvent {
        /**
         * AuthorizationEvent and ConfigurationEvent hold the same two constant names, but as
         * separate enum types their values are not interchangeable or equal.
         */
        SUCCESS,
        FAILURE
    }

    // Configuration Events.
    enum ConfigurationEvent {
        SUCCESS,
        FAILURE
    }
}
