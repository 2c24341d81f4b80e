/*
 * Talks to one USB device, found by vendor and product id, through bulk transfers on the second
 * interface. The constructor opens the connection at once through iniciarComunicacao, which claims
 * interfaces and sets the in and out endpoints that escreverDados and lerDados then use.
 * fecharComunicacao drops the connection, after which writes and reads fail. Each public method is
 * traced through Tracer, and on error logs and rethrows the exception.
 */
package usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

public final class UsbComm {

    public Tracer tracer = null;
    public final Context context;
    public UsbManager usbManager;
    public UsbDevice device;
    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;

    /**
     * Opens the device at construction, so creating an instance throws when no matching device is
     * attached, the device does not open or an interface claim fails.
     */
    public UsbComm(Context contexto) throws Exception {
        tracer = new Tracer();
        this.context = contexto;
        this.iniciarComunicacao();

    }

    /**
     * Returns 1 on success; the count of transfers is only logged. On an exception endTrace is
     * skipped.
     */
    public final int escreverDados(String comando) throws Exception {
        int numEscritas = 0;
        byte[] commBytes = null;
        tracer.startTrace("escreverDados", 2, new String[]{comando});
        try {

            commBytes = comando.getBytes("UTF-8");
            int length = commBytes.length;
            
            //TODO: unificar de acordo com seu equipamento
            if(length < 15000) {
                int result = this.connection.bulkTransfer(outEndpoint, commBytes, length, 1000);
                if (result <= 0) {
                    throw new Exception("Erro ao realizar escrita na porta USB");
                }
                numEscritas++;
            } else {
                // Large commands go in 15000-byte transfers, each padded with zeros. Example:
                // 20000 bytes send bytes 0 to 14999, then 15000 to 19999 followed by 10000 zero
                // bytes; i reaches 30000 and the loop ends.
                int fim = 15000;
                int i = 0;
                while (i < length) {
                    byte[] tmpBufferEnviar = new byte[15000];
                    int indice = 0;
                    for (int j = i; j < fim && j != length; j++) {
                        tmpBufferEnviar[indice] = commBytes[j];
                        indice++;
                    }
                    int result = this.connection.bulkTransfer(outEndpoint, tmpBufferEnviar, 15000, 1000);
                    if (result <= 0) {
                        throw new Exception("Erro ao realizar escrita na porta USB");
                    }
                    i += result;
                    fim += result;
                    numEscritas++;
                    Thread.sleep(10);
                }
            }
            tracer.log(3, "Quantidade de escritas realizadas = [" + numEscritas + "]");
        } catch (Exception ex) {
            tracer.log(3, "Erro ao realizar escrita do comando: " + ex.getMessage());
            throw ex;
        }
        tracer.endTrace("escreverDados");
        return 1;
    }

    /**
     * Appends the received text to byRef and returns 1, or throws when nothing arrived before the
     * timeout.
     */
    public final int lerDados(StringBuffer byRef, final int timeOut) throws Exception {
        tracer.startTrace("lerDados", 2, new String[]{"byRef"});
        int result = 0;
        byte[] readBytes = null;
        int numLeituras = 0;
        try {

            // The deadline restarts after every read that returns data, so timeOut limits the
            // silence between packets, not the whole read.
            long atualAteFim = System.currentTimeMillis() + timeOut;
            while (atualAteFim > System.currentTimeMillis()) {
                //TODO: unificar o tamanho de acordo com seu equipamento
                int tamanhoPacoteTotal = 1024;
                int tamanhoUtil = 4096;
                int length = tamanhoPacoteTotal;
                if (length > tamanhoUtil) {
                    length = tamanhoUtil;
                }
                // The request is the smallest of 1024, 4096 and the endpoint's maximum packet
                // size, while readBytes stays 1024 long.
                if (length > inEndpoint.getMaxPacketSize()) {
                    length = inEndpoint.getMaxPacketSize();
                }

                readBytes = new byte[tamanhoPacoteTotal];
                result = connection.bulkTransfer(inEndpoint, readBytes, length, 1000);
                if (result > 0) {
                    // trim drops the zero bytes left in the unused part of readBytes, along with
                    // any leading or trailing spaces and control characters.
                    String readString = new String(readBytes, "UTF-8").trim();
                    byRef.append(readString);
                    if (tracer.isEnd(readBytes)) {
                        break;
                    }
                    atualAteFim = System.currentTimeMillis() + timeOut;
                }
                numLeituras++;
                Thread.sleep(20);
            }

            tracer.log(3, "Quantidade de leituras realizadas = [" + numLeituras + "]");
            // Fails only when the last transfer returned nothing and no text was gathered at all.
            if (result <= 0 && byRef.length() == 0) {
                throw new Exception("Erro ao realizar leitura na porta USB");
            }
        } catch (Exception ex) {
            tracer.log(3, "Erro ao realizar leitura do comando: " + ex.getMessage());
            throw ex;
        }
        tracer.endTrace("lerDados");
        return 1;

    }

    public final void fecharComunicacao() throws Exception {
        tracer.startTrace("fecharComunicacao", 2, new String[]{""});
        try {
            // Setting the connection to null makes a second close throw Porta USB ja fechada.
            if (this.connection == null) {
                throw new Exception("Porta USB ja fechada");
            } else {
                this.connection.close();
                this.connection = null;
            }

        } catch (Exception ex) {
            tracer.log(3, "Erro ao fechar comunicacao: " + ex.getMessage());
            throw ex;
        }
        tracer.endTrace("fecharComunicacao");
    }

    public final void iniciarComunicacao() throws Exception {
        tracer.startTrace("iniciarComunicacao", 2, new String[]{""});

        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        try {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> iterator = deviceList.values().iterator();
            while (iterator.hasNext()) {
                UsbDevice dispositivo = iterator.next();
                if (dispositivo != null) {
                    // The first attached device with vendor id 9144 and product id 4 is taken.
                    if (dispositivo.getProductId() == 4 && dispositivo.getVendorId() == 9144) {
                        device = dispositivo;
                        break;
                    }
                }
            }
            if (device == null) {
                throw new Exception("Nao existem dispositivos conectados");
            } else {
                tracer.log(3, "Dispositivo DS100i-SDK detectado");
            }
        } catch (Exception ex) {
            tracer.log(3, "Erro ao listar dispositivos: " + ex.getMessage());
            throw ex;
        }
        // Permission is requested and the device is opened straight after, without waiting for the
        // broadcast reply; a null connection then fails the claim below.
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(this.context.getPackageName() + ".USB_PERMISSION"), 0);
        usbManager.requestPermission(device, intent);

        connection = usbManager.openDevice(device);
        try {
            try {
                // Interface 0 is claimed before interface 1, whose endpoint 0 is used for reading
                // and endpoint 1 for writing.
                UsbInterface firstInterface = device.getInterface(0);
                if (this.connection != null && this.connection.claimInterface(firstInterface, true)) {
                    usbInterface = device.getInterface(1);
                    if (this.connection.claimInterface(usbInterface, true)) {
                        inEndpoint = usbInterface.getEndpoint(0);
                        outEndpoint = usbInterface.getEndpoint(1);

                    } else {
                        throw new Exception("Erro ao realizar abertura de comunicacao USB");
                    }
                } else {
                    throw new Exception("Erro ao realizar abertura de comunicacao USB");
                }
            } catch (Exception ex) {
                tracer.log(3, "Erro iniciar comunicacao: " + ex.getMessage());
                throw ex;
            }
        } catch (Throwable t) {
            // Any failure in the claims closes and clears the connection before the exception is
            // rethrown, so a half-open state is not kept.
            if (this.connection != null) {
                this.connection.close();
            }
            this.connection = null;
            throw t;
        }
        tracer.endTrace("iniciarComunicacao");
    }

}
