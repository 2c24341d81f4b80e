package usb;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/**
 * A caller of UsbComm with the stand-in device attached: writes a command, reads the device's
 * reply and closes the link. Not part of the test run:
 * mvn -B -q test -Dtest=UsbCommExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDeviceStandIn.class)
public class UsbCommExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbDeviceStandIn.attach(context);
        UsbDeviceStandIn.answer = received ->
                ("RECEBIDO " + received.length + " bytes: " + new String(received, StandardCharsets.UTF_8) + "\u0003")
                        .getBytes(StandardCharsets.UTF_8);

        UsbComm usb = new UsbComm(context);
        System.out.println("escreverDados -> " + usb.escreverDados("CONSULTAR_STATUS"));
        StringBuffer resposta = new StringBuffer();
        System.out.println("lerDados -> " + usb.lerDados(resposta, 2000) + ", reply: " + resposta);
        usb.fecharComunicacao();
        System.out.println("fecharComunicacao -> closed");
    }
}
