/*
 * Prints to a Bluetooth printer by opening an RFCOMM socket with the SPP UUID and writing raw
 * bytes to its output stream. StartPrinter runs the base setup, stores the static callback,
 * registers a receiver for ACL link broadcasts, gets the default adapter and reports the bonded
 * devices as one string. Connect must succeed before PrintBytes or CutPage, because both write to
 * mOutputStream. Connect and the receiver share mBluetoothSocket and mOutputStream: the receiver
 * re-reads the stream and fires OnConnected when a link comes up while a socket exists.
 */
package com.pelrolio.print_bluetooth_unity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Log;

import com.pelrolio.my_library_common.EDither;
import com.pelrolio.my_library_common.PrinterConnector;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Prints over a Bluetooth SPP socket and reports state through the static pluginCallback.
 */
public class PrinterConnectorBlueTooth extends PrinterConnector {
    /**
     * Static, so every instance and the receiver share one callback, and each use checks it for
     * null.
     */
    public  static PluginCallback          pluginCallback;


    /**
     * Serial Port Profile service UUID, passed to createRfcommSocketToServiceRecord in Connect.
     */
    private static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothAdapter               mBluetoothAdapter = null;
    private BluetoothDevice                mBluetoothDevice = null;
    private BluetoothSocket                mBluetoothSocket = null;
    /**
     * Target of every print write. Connect sets it, and the ACL_CONNECTED branch of the receiver
     * sets it again. It must be non-null before printing.
     */
    OutputStream                           mOutputStream = null;
    Set<BluetoothDevice>                   pairedDevices = null;
    /**
     * Holds "name#address" entries. GetListDevice trims it to at most one entry before appending
     * the current bonded devices.
     */
    private List<String>                   mpairedDeviceList = new ArrayList<String>();

    /**
     * The callback is stored before GetListDevice so that the device list reaches the caller.
     * BeginListenData registers through mContext and runs after the base StartPrinter(context)
     * call.
     */
    public void StartPrinter (PluginCallback callBack, Activity context)
    {
        TAG="PRINTER_PLUGIN_TAG";
        StartPrinter(context);
        pluginCallback = callBack;
        BeginListenData();

        // Null on hardware without Bluetooth. In that case GetListDevice only logs, and Connect
        // ends in OnCanNotConnectDevice.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        GetListDevice();
    }



    /**
     * Fires at most one of OnBluetoothNotOpen, OnNotFoundAnyDevice or OnGetListDeviceSuccess.
     * Nothing fires when the adapter is null or an exception is thrown, which is only logged.
     */
    @Override
    public  void GetListDevice ()
    {
        try {
            if (mBluetoothAdapter == null) {
                Log.i(TAG, "Bluetooth not create.");
            } else {
                if (mBluetoothAdapter.isEnabled()) {
                    pairedDevices = mBluetoothAdapter.getBondedDevices();
                    // Removes index 1 until the size is 1 or less, so a 4-entry list keeps only
                    // its first entry, which then stays ahead of the new entries.
                    while (mpairedDeviceList.size()>1)
                    {
                        mpairedDeviceList.remove(1);
                    }
                    if (pairedDevices.size() == 0) {
                        Log.i(TAG, "Not found any bluetooth device");
                        if (pluginCallback != null) {
                            pluginCallback.OnNotFoundAnyDevice();
                        }
                    } else {
                        // Each entry is "name#address", entries are joined with '$'
                        String strDevice="";
                        for (Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); iterator
                                .hasNext();) {
                            BluetoothDevice device = iterator.next();
                            String str= device.getName() + "#" + device.getAddress();
                            // Two devices A and B give "A#a$B#b$", with a trailing '$' after the
                            // last entry.
                            strDevice+=str+"$";
                            mpairedDeviceList.add(str);
                            Log.i(TAG, str);
                        }
                        if (pluginCallback != null) {
                            pluginCallback.OnGetListDeviceSuccess(strDevice);
                        }
                    }
                } else {
                    Log.i(TAG, "BluetoothAdapter not open...");
                    if (pluginCallback != null) {
                        pluginCallback.OnBluetoothNotOpen();
                    }
                }
            }
        }catch (Exception ex)
        {
            Log.i(TAG, ex.toString());
        }
    }

    /**
     * An invalid MAC string, a null adapter or a failed connect each lands in the catch and fires
     * OnCanNotConnectDevice. Success fires no callback here; OnConnected comes from the receiver
     * on ACL_CONNECTED.
     */
    public void Connect (final String address)
    {
        Log.i(TAG, "Start Connect");
        try{
            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
            mBluetoothSocket=mBluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);

            // Blocks until the link is up or fails.
            mBluetoothSocket.connect();
            mOutputStream = mBluetoothSocket.getOutputStream();

        }catch (Exception ex)
        {
            Log.i(TAG, ex.toString());
            if (pluginCallback != null) {
                pluginCallback.OnCanNotConnectDevice();
            }
        }
    }

    @Override
    public void Disconnect() {
        try
        {
            Log.i(TAG, "Call disconnect function");
            // Re-reads the stream from the socket before closing the stream and then the socket.
            // Without a prior Connect the socket is null, and the exception is only logged.
            mOutputStream = mBluetoothSocket.getOutputStream();
            mOutputStream.close();
            mBluetoothSocket.close();
        }catch (Exception ex)
        {
            Log.i(TAG, ex.toString());
        }
    }

    /**
     * These overloads forward to the base-class versions with 72 as the added last argument.
     */
    public void PrintBarcode(String data, int barcodeHeight, int barCodeWidth)
    {
        PrintBarcode(data,barcodeHeight,barCodeWidth, 72);
    }

    public void PrintQRcode(String data, int length)
    {
        PrintQRcode(data,length, 72);
    }

    public void PrintImage(byte[] data, int offset,String name)
    {
        PrintImage(data, offset,name, 72);
    }

    @Override
    public void PrintImage (Bitmap bitmap, EDither dither ){
        PrintImage(bitmap,dither, 72);
    }

    /**
     * Writes without flushing; only CutPage flushes. An IOException is printed and not reported
     * through the callback.
     */
    @Override
    public void PrintBytes (  byte[] data )
    {
        try
        {
            mOutputStream.write(data);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    @Override
    public void CutPage(){
        try
        {
            // Feed two lines, then partial cut (GS V 1)
            mOutputStream.write(
                    new byte[]
                            {
                                    0x0A, 0x0A, 0x1D, 0x56, 0x01
                            });
            mOutputStream.flush();

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Each branch forwards one broadcast action to a callback method and logs it; only the
     * connected branch changes shared state.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice currentDevice = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                if(pluginCallback != null) {
                    pluginCallback.OnDeviceFound();
                }
                Log.i(TAG, "Device found");
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) && mBluetoothSocket != null) {
                namePrinter=currentDevice.getName();
                try
                {
                    mOutputStream = mBluetoothSocket.getOutputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(pluginCallback != null) {
                    pluginCallback.OnConnected(namePrinter,currentDevice.getAddress());
                }
                Log.i(TAG, "Device is now connected " + currentDevice.getName()+"    "+currentDevice.getAddress());
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                if(pluginCallback != null) {
                    pluginCallback.OnDoneSearching();
                }
                Log.i(TAG, "Done searching");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED
                    .equals(action)) {
                if(pluginCallback != null) {
                    pluginCallback.OnStartDisconnect();
                }
                Log.i(TAG, "Device is about to disconnect");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                if(pluginCallback != null) {
                    pluginCallback.OnDisconnect();
                }
                Log.i(TAG, "Device has disconnected");
            }
        }
    };
    /**
     * Registers the receiver through the base mContext for three ACL actions.
     */
    @Override
    protected void BeginListenData(){

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mContext.registerReceiver(mReceiver, filter);
    }

}
