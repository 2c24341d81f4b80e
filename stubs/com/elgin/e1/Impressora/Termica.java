// Stand-in for Elgin's e1 printer SDK (Termica): the thermal printer is a device that can't be had
// here. It keeps what it was sent, and its status (5, ready) can be set by a run.
package com.elgin.e1.Impressora;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Termica {
    /** Status number that StatusImpressora answers: 5 ready, 6 paper near the end, 7 out of paper. */
    public static volatile int status = 5;
    /** False for a printer that doesn't answer when the connection opens. */
    public static volatile boolean connected = true;
    public static final List<String> texts = new CopyOnWriteArrayList<>();
    public static final List<Bitmap> bitmaps = new CopyOnWriteArrayList<>();
    public static volatile int cuts;
    public static volatile int drawerOpenings;
    private static volatile boolean open;

    private Termica() {
    }

    public static void reset() {
        status = 5;
        connected = true;
        open = false;
        texts.clear();
        bitmaps.clear();
        cuts = 0;
        drawerOpenings = 0;
    }

    public static void setActivity(Activity activity) {
    }

    public static int AbreConexaoImpressora(int tipo, String modelo, String conexao, int parametro) {
        open = connected;
        return open ? 0 : -4;
    }

    public static int FechaConexaoImpressora() {
        open = false;
        return 0;
    }

    public static int StatusImpressora(int param) {
        return status;
    }

    public static int AvancaPapel(int linhas) {
        return open ? 0 : -4;
    }

    public static int DefinePosicao(int posicao) {
        return open ? 0 : -4;
    }

    public static int ImpressaoTexto(String dados, int posicao, int estilo, int tamanho) {
        if (!open) {
            return -4;
        }
        texts.add(dados);
        return 0;
    }

    public static int ImprimeBitmap(Bitmap bitmap) {
        if (!open) {
            return -4;
        }
        bitmaps.add(bitmap);
        return 0;
    }

    public static int Corte(int avanco) {
        if (!open) {
            return -4;
        }
        cuts++;
        return 0;
    }

    public static int AbreGavetaElgin() {
        if (!open) {
            return -4;
        }
        drawerOpenings++;
        return 0;
    }
}
