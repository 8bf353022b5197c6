/*
 * Lets tests and a hand-run session drive the plug-in with no phone. It provides a callback proxy
 * that prints each call as a line, Bluetooth switched on with named paired printers, link
 * broadcasts, and a thread that copies whatever reaches the printer socket. run uses them in
 * order: pair, start, connect, announce the link, print text, barcode, QR and an optional image to
 * a file, cut, disconnect, then announce the link going down. Its inputs come from system
 * properties.
 */
package com.pelrolio.print_bluetooth_unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Stand-in for the Unity game that loads the plug-in. Robolectric stands in for the phone, its
 * Bluetooth shadows for the adapter, the socket and the printer. Run it as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    /** A proxy, as Unity makes it: each call goes to out as a line. */
    static PluginCallback callback(Consumer<String> out)
    {
        // The handler returns null, which suits void methods only; arguments print as a bracketed
        // list.
        return (PluginCallback) Proxy.newProxyInstance(PluginCallback.class.getClassLoader(),
                new Class<?>[] {PluginCallback.class}, (proxy, method, args) -> {
                    out.accept(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    return null;
                });
    }

    /** Turns Bluetooth on with these "name#mac" printers paired. */
    static void pair(String... printers)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // LinkedHashSet keeps the given order, which the listing tests compare exactly.
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (String printer : printers) {
            // Text before # is the name and text after it the MAC; an entry with no # throws.
            BluetoothDevice device = adapter.getRemoteDevice(printer.split("#")[1]);
            shadowOf(device).setName(printer.split("#")[0]);
            devices.add(device);
        }
        // Bluetooth is turned on even when no printer is given.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(devices);
    }

    static void send(String action, String mac)
    {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(
                BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)));
        // Idling the main looper runs the receivers now, so their callbacks are recorded before
        // send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Copies what the printer receives to out until the stream is closed. */
    static Thread drain(String mac, OutputStream out) throws Exception
    {
        InputStream sink = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
        Thread thread = new Thread(() -> {
            try {
                // transferTo blocks until the socket's stream closes, hence the thread; errors are
                // printed, not thrown.
                sink.transferTo(out);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void run() throws Exception
    {
        // printers is a comma-separated list of name#mac entries; an empty value pairs none.
        String printers = System.getProperty("printers", ""), mac = System.getProperty("mac");
        pair(printers.isEmpty() ? new String[0] : printers.split(","));
        // A one-element array lets the lambda keep the latest callback line.
        String[] last = {""};
        PrinterConnectorBlueTooth printer = new PrinterConnectorBlueTooth();
        printer.StartPrinter(callback(call -> {
            System.out.println(call);
            last[0] = call;
        }), Robolectric.buildActivity(Activity.class).get());
        printer.Connect(mac);
        // Stops only when Connect reported failure.
        if (last[0].equals("OnCanNotConnectDevice")) {
            return;
        }
        send(BluetoothDevice.ACTION_ACL_CONNECTED, mac);
        try (OutputStream out = new FileOutputStream(System.getProperty("out", "printed.bin"))) {
            Thread drain = drain(mac, out);
            printer.PrintBytes((System.getProperty("text", "") + "\n").getBytes());
            // An empty barcode or qr value prints nothing, because ZXing rejects empty data.
            printer.PrintBarcode(System.getProperty("barcode", ""), 80, 400);
            printer.PrintQRcode(System.getProperty("qr", ""), 300);
            String image = System.getProperty("image");
            if (image != null) {
                printer.PrintImage(Files.readAllBytes(Paths.get(image)), 0, image);
            }
            printer.CutPage();
            printer.Disconnect();
            // No timeout: this waits until Disconnect closes the stream.
            drain.join();
        }
        send(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED, mac);
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, mac);
    }
}
