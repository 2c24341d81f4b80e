// Stand-in for the base class of Elgin's scale SDK: the port that its scale code talks through.
package com.elgin.e1.Balanca;

public abstract class CommBase {
    protected abstract void setContinuousReadTime(int readTime);

    public abstract int abrir(int baudrate, int length, char paridade, int stopBits);

    public abstract int escrever(byte[] buffer, int length);

    public abstract int ler(byte[] buffer, int length, boolean endThread);

    protected abstract int directIO(byte[] writeBuffer, int writeLength, byte[] readBuffer, int readLength, boolean endThread);

    protected abstract int fechar();
}
