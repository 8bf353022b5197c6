/*
 * Drives PrinterConnectorBlueTooth under Robolectric, using the callback proxy and shadow
 * Bluetooth from UnityHostExample, and checks both the callbacks it reports and the bytes it
 * writes. Each test gets a fresh printer and records every callback in calls as a text line.
 * Printing tests call connect first, which starts a thread copying socket output into received.
 * They then call printed, which disconnects so that the copy ends before the bytes are read.
 * Rasters are compared byte for byte or decoded back with ZXing.
 */
package com.pelrolio.print_bluetooth_unity;

import static com.pelrolio.print_bluetooth_unity.UnityHostExample.pair;
import static com.pelrolio.print_bluetooth_unity.UnityHostExample.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pelrolio.my_library_common.EDither;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PrinterConnectorBlueToothTest
{
    /**
     * Entries take the name#mac form that pair parses.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01", P1 = "P1#" + MAC, P2 = "P2#AA:BB:CC:DD:EE:02";
    private final List<String> calls = new ArrayList<>();
    private final PrinterConnectorBlueTooth printer = new PrinterConnectorBlueTooth();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private Thread drain;

    private void start()
    {
        printer.StartPrinter(UnityHostExample.callback(calls::add),
                Robolectric.buildActivity(Activity.class).get());
    }

    /** Connects to P1, its link already up: no ACL_CONNECTED comes. */
    private void connect() throws Exception
    {
        // Pairing before start makes the start listing succeed, and it fills calls[0].
        pair(P1);
        start();
        printer.Connect(MAC);
        drain = UnityHostExample.drain(MAC, received);
    }

    private byte[] printed() throws Exception
    {
        // Disconnect must come before join, since the drain ends only when the stream closes.
        // After 9 seconds join gives up, and the test reads whatever has arrived.
        printer.Disconnect();
        drain.join(9000);
        return received.toByteArray();
    }

    @Test
    public void startListsPairedPrintersAndGetListDeviceListsThemAgain()
    {
        pair(P1);
        start();
        // Pairing P2 after start shows that GetListDevice reads the bonded set again; every
        // name#mac ends with $.
        pair(P1, P2);
        printer.GetListDevice();
        assertEquals(List.of("OnGetListDeviceSuccess [" + P1 + "$]",
                "OnGetListDeviceSuccess [" + P1 + "$" + P2 + "$]"), calls);
    }

    @Test
    public void reportsBluetoothOffNonePairedAndBadMac()
    {
        // Bluetooth is still off at start; pair() with no printers then turns it on with an empty
        // bonded set.
        start();
        pair();
        printer.GetListDevice();
        printer.Connect("not a mac");
        assertEquals(List.of("OnBluetoothNotOpen", "OnNotFoundAnyDevice", "OnCanNotConnectDevice"), calls);
    }

    @Test
    public void connectReportsTheConnectedPrinter() throws Exception
    {
        connect();
        send(BluetoothDevice.ACTION_ACL_CONNECTED, MAC);
        // Index 1, because start's listing took index 0.
        assertEquals("OnConnected [P1, " + MAC + "]", calls.get(1));
    }

    @Test
    public void reportsTheLinkGoingDownAndNoLinkBeforeConnect()
    {
        start();
        // With no Connect, ACL_CONNECTED gives no callback, but the disconnect broadcasts still
        // do.
        send(BluetoothDevice.ACTION_ACL_CONNECTED, MAC);
        send(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED, MAC);
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, MAC);
        assertEquals(List.of("OnBluetoothNotOpen", "OnStartDisconnect", "OnDisconnect"), calls);
    }

    @Test
    public void printBytesSendsThemAsTheyAre() throws Exception
    {
        connect();
        printer.PrintBytes("Hello\n".getBytes());
        assertEquals("Hello\n", new String(printed()));
    }

    @Test
    public void cutPageFeedsAndCuts() throws Exception
    {
        connect();
        printer.CutPage();
        // Two line feeds, then GS V 1.
        assertArrayEquals(new byte[] {0x0A, 0x0A, 0x1D, 0x56, 0x01}, printed());
    }

    @Test
    public void disconnectClosesTheSocket() throws Exception
    {
        connect();
        printed();
        assertFalse(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(null).isConnected());
    }

    @Test
    public void printBarcodeSendsADecodableRaster() throws Exception
    {
        connect();
        printer.PrintBarcode("12345678", 60, 300);
        // 300 dots is (300 + 7) / 8 = 38 bytes a row, with 60 rows.
        assertEquals("38x60 12345678", decode(printed()));
    }

    @Test
    public void printQRcodeSendsADecodableRaster() throws Exception
    {
        connect();
        printer.PrintQRcode("hello", 200);
        // 200 dots square gives 25 bytes a row and 200 rows.
        assertEquals("25x200 hello", decode(printed()));
    }

    @Test
    public void printImageDecodesFromTheOffsetWithTransparencyWhite() throws Exception
    {
        // The left 8 columns of both rows are black; the right 8 stay transparent and must print
        // white.
        BufferedImage image = new BufferedImage(16, 2, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 16; i++) {
            image.setRGB(i % 8, i / 8, Color.BLACK);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Three leading bytes that offset 3 skips.
        png.write(new byte[] {9, 9, 9});
        ImageIO.write(image, "png", png);
        connect();
        printer.PrintImage(png.toByteArray(), 3, "half.png");
        // Each row prints 0xFF then 0x00. Dithering changes nothing here, because every grey is
        // already 0 or 255.
        assertArrayEquals(new byte[] {0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, -1, 0, -1, 0}, printed());
    }

    @Test
    public void printImageDithersAsAskedAndFitsThePaper() throws Exception
    {
        Bitmap grey = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // Mid grey is not below 128, so NONE prints all white.
        grey.eraseColor(Color.rgb(128, 128, 128));
        connect();
        printer.PrintImage(grey, EDither.NONE);
        printer.PrintImage(grey, EDither.FLOYD_STEINBERG);
        printer.PrintImage(Bitmap.createBitmap(1000, 10, Bitmap.Config.ARGB_8888), EDither.NONE);
        byte[] out = printed();
        // First raster: 8 bytes a row for 64 rows, so 512 zero bytes after its 8-byte header.
        assertArrayEquals(new byte[512], Arrays.copyOfRange(out, 8, 520));
        int dithered = 0;
        // The second raster's 4096 dots begin after its header at 528; diffusing mid grey should
        // blacken about half of them, near 2048.
        for (int i = 528; i < 1040; i++) {
            dithered += Integer.bitCount(out[i] & 0xFF);
        }
        assertTrue(dithered > 1800 && dithered < 2300);
        // The third header starts at 1040: 1000 dots scaled to 576 give 72 bytes a row, and 10 *
        // 576 / 1000 = 5 rows.
        assertArrayEquals(new byte[] {0x1D, 0x76, 0x30, 0, 72, 0, 5, 0}, Arrays.copyOfRange(out, 1040, 1048));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sendsNothingForUndecodableImagesOrEmptyBarcodes() throws Exception
    {
        connect();
        printer.PrintImage(new byte[] {1, 2, 3}, 0, "bad.png");
        // ZXing throws on empty data, and PrintCode only logs it.
        printer.PrintBarcode("", 60, 300);
        assertEquals(0, printed().length);
    }

    /** Reads a lone raster back: "bytes a row x rows text". */
    private static String decode(byte[] raster) throws Exception
    {
        // Only the low bytes are read, so this fits rasters under 256 bytes a row and 256 rows.
        int rowBytes = raster[4] & 0xFF, width = rowBytes * 8, height = raster[6] & 0xFF;
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Width is a whole number of bytes, so i % 8 is the bit within its byte, and shifting
            // left brings it to 0x80.
            pixels[i] = (raster[8 + i / width * rowBytes + i % width / 8] << i % 8 & 0x80) != 0 ? Color.BLACK : Color.WHITE;
        }
        // decode throws when no code is found, which fails the test.
        return rowBytes + "x" + height + " " + new MultiFormatReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
    }
}
