package usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.hardware.usb.UsbConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDeviceStandIn.class)
public class UsbCommTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private UsbComm open() throws Exception {
        UsbDeviceStandIn.attach(context);
        return new UsbComm(context);
    }

    @Test
    public void openClaimsTheDeviceAndTakesItsBulkEndpoints() throws Exception {
        UsbComm usb = open();
        assertEquals(9144, usb.device.getVendorId());
        assertEquals(1, usb.usbInterface.getId());
        assertEquals(UsbConstants.USB_DIR_IN, usb.inEndpoint.getDirection());
        assertEquals(UsbConstants.USB_DIR_OUT, usb.outEndpoint.getDirection());
    }

    @Test
    public void openFailsWithoutTheDeviceOrWhenAClaimIsRefused() throws Exception {
        assertEquals("Nao existem dispositivos conectados",
                assertThrows(Exception.class, () -> new UsbComm(context)).getMessage());

        UsbComm usb = open();
        UsbDeviceStandIn.refuseClaim = true;
        assertEquals("Erro ao realizar abertura de comunicacao USB",
                assertThrows(Exception.class, usb::iniciarComunicacao).getMessage());
        assertNull(usb.connection);
    }

    @Test
    public void escreverDadosSendsTheCommandInOneTransfer() throws Exception {
        assertEquals(1, open().escreverDados("IMPRESSÃO"));
        assertArrayEquals("IMPRESSÃO".getBytes(StandardCharsets.UTF_8), UsbDeviceStandIn.received.get(0));
        assertEquals(1, UsbDeviceStandIn.received.size());
    }

    @Test
    public void largeCommandsGoIn15000ByteChunksWithTheLastOneZeroPadded() throws Exception {
        char[] comando = new char[20000];
        Arrays.fill(comando, 'A');
        open().escreverDados(new String(comando));

        byte[] esperado = new byte[15000];
        Arrays.fill(esperado, (byte) 'A');
        assertArrayEquals(esperado, UsbDeviceStandIn.received.get(0));
        Arrays.fill(esperado, 5000, 15000, (byte) 0);
        assertArrayEquals(esperado, UsbDeviceStandIn.received.get(1));
        assertEquals(2, UsbDeviceStandIn.received.size());
    }

    @Test
    public void aFailedTransferThrows() throws Exception {
        UsbComm usb = open();
        UsbDeviceStandIn.broken = true;
        assertEquals("Erro ao realizar escrita na porta USB", assertThrows(Exception.class, () -> usb.escreverDados("x")).getMessage());
        assertEquals("Erro ao realizar leitura na porta USB", assertThrows(Exception.class, () -> usb.lerDados(new StringBuffer(), 50)).getMessage());
    }

    @Test
    public void lerDadosReadsUntilTheEndMarker() throws Exception {
        UsbComm usb = open();
        char[] resposta = new char[100];
        Arrays.fill(resposta, 'R');
        UsbDeviceStandIn.replies.add((new String(resposta) + "\u0003").getBytes(StandardCharsets.UTF_8));
        UsbDeviceStandIn.replies.add("depois".getBytes(StandardCharsets.UTF_8));

        StringBuffer lido = new StringBuffer();
        assertEquals(1, usb.lerDados(lido, 5000));
        assertEquals(new String(resposta), lido.toString());
        assertEquals(1, UsbDeviceStandIn.replies.size());
    }

    @Test
    public void lerDadosStopsAtTheTimeoutWithWhatArrived() throws Exception {
        UsbComm usb = open();
        UsbDeviceStandIn.replies.add("parcial".getBytes(StandardCharsets.UTF_8));
        StringBuffer lido = new StringBuffer();
        assertEquals(1, usb.lerDados(lido, 100));
        assertEquals("parcial", lido.toString());
    }

    @Test
    public void fecharComunicacaoClosesOnce() throws Exception {
        UsbComm usb = open();
        usb.fecharComunicacao();
        assertNull(usb.connection);
        assertEquals("Porta USB ja fechada", assertThrows(Exception.class, usb::fecharComunicacao).getMessage());
    }
}
