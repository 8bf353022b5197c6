/*
 * Event sink for Bluetooth printer state: adapter off, empty pairing list, failed connect, device
 * list, link up and down.
 */
package com.pelrolio.print_bluetooth_unity;

public interface PluginCallback
{
    void OnBluetoothNotOpen();
    void OnNotFoundAnyDevice();
    void OnCanNotConnectDevice();
    void OnGetListDeviceSuccess(String result);
    void OnDeviceFound();
    void OnStartDisconnect();
    void OnDisconnect();
    void OnDoneSearching();
    void OnConnected(String name,String mac);
}
