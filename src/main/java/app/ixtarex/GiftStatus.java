/*
 * Parses a six-field comma-separated gift report into immutable counters and short Spanish status
 * texts. parse returns null for another owner or the placeholder owner -, and throws IOException
 * on a wrong field count.
 */
package app.ixtarex;

import java.io.IOException;

final class GiftStatus {
    final String owner;
    final long serial;
    final int status, opened, sent, pending;

    private GiftStatus(String owner, long[] v) {
        this.owner = owner; serial = v[0]; status = (int) v[1]; opened = (int) v[2]; sent = (int) v[3]; pending = (int) v[4];
    }

    static GiftStatus parse(String expectedOwner, String body) throws IOException {
        // The -1 limit keeps trailing empty fields, so they still count toward the six.
        String[] f = body.split(",", -1);
        if (f.length != 6) throw new IOException("Invalid gift report");
        if (!f[0].equals(expectedOwner) || expectedOwner.equals("-")) return null;
        long[] v = new long[5];
        for (int i = 0; i < v.length; i++)
            v[i] = CaptureProtocol.number(f[i + 1], 0L, i == 0 ? Long.MAX_VALUE
                    : i == 1 ? 4L : Integer.MAX_VALUE);
        return new GiftStatus(expectedOwner, v);
    }

    String summary() {
        if (opened != 0 || sent != 0)
            return opened + (opened == 1 ? " abierto" : " abiertos") + " · "
                    + sent + (sent == 1 ? " enviado" : " enviados");
        if (status == 4) return "Bolsa llena";
        if (status == 2) return "Límite diario para abrir";
        if (status == 3) return "Límite diario para enviar";
        return "Sin cambios";
    }

    String detail() {
        if (status == 4) return opened != 0 || sent != 0 ? "Bolsa llena: no se pueden abrir más"
                : "Libera espacio para abrir regalos";
        if (status == 2) return "Límite diario para abrir alcanzado";
        if (status == 3) return "Límite diario para enviar alcanzado";
        return pending > 0 ? pending + " por abrir" : "Todo al día";
    }
}
