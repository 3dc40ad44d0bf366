package app.ixtarex;

import java.io.IOException;
import java.util.ArrayList;

final class BuddyStatus {
    private static final String[] BERRIES = {"bayas", "Frambu", "Latano", "Pinia"};

    final String owner;
    final long serial;
    final int status, fed, berry, played, photo, gift;

    private BuddyStatus(String owner, long[] v) {
        this.owner = owner;
        serial = v[0];
        status = (int) v[1];
        fed = (int) v[2];
        berry = (int) v[3];
        played = (int) v[4];
        photo = (int) v[5];
        gift = (int) v[6];
    }

    static BuddyStatus parse(String owner, String line) throws IOException {
        String[] p = line.split(",", -1);
        if (p.length != 8)
            throw new IOException("Invalid buddy report");
        if (!p[0].equals(owner) || owner.equals("-"))
            return null;
        long[] max = {Long.MAX_VALUE, 4, 99, 3, 99, 99, 99};
        long[] values = new long[7];
        for (int i = 0; i < values.length; i++)
            values[i] = CaptureProtocol.number(p[i + 1], 0, max[i]);
        return new BuddyStatus(owner, values);
    }

    String summary() {
        ArrayList<String> acts = new ArrayList<>();
        if (fed > 0) acts.add("Comió " + fed + " " + BERRIES[berry]);
        if (played > 0) acts.add("jugó");
        if (photo > 0) acts.add("foto");
        if (gift > 0) acts.add("regalo recogido");
        if (acts.isEmpty()) {
            if (status == 2) return "Sin bayas";
            if (status == 3) return "Sin compañero";
            if (status == 4) return "Bolsa llena";
            return "Sin cambios";
        }
        String s = String.join(" · ", acts);
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    String detail() {
        if (status == 2) return "No quedan bayas para darle";
        if (status == 3) return "Elige un compañero para cuidarlo";
        if (status == 4) return "Libera espacio para recoger su regalo";
        if (fed > 0) return UiStrings.t("Alimentación confirmada");
        return "Todo al día";
    }
}
