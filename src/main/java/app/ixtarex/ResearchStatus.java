package app.ixtarex;

import java.io.IOException;

final class ResearchStatus {
    final String owner;
    final long serial;
    final int status;
    final int claimed;
    final int captured;
    final int pending;
    final int skipped;
    final int xp;
    final int dust;
    final int items;

    private ResearchStatus(String owner, long[] value) {
        this.owner = owner;
        serial = value[0];
        status = (int) value[1];
        claimed = (int) value[2];
        captured = (int) value[3];
        pending = (int) value[4];
        skipped = (int) value[5];
        xp = (int) value[6];
        dust = (int) value[7];
        items = (int) value[8];
    }

    static ResearchStatus parse(String owner, String text) throws IOException {
        String[] part = text.split(",", -1);
        if (part.length != 10) throw new IOException("Invalid research report");
        if (!part[0].equals(owner) || owner.equals("-")) return null;
        long[] value = new long[9];
        for (int i = 0; i < value.length; ++i) value[i] = CaptureProtocol.number(part[i + 1], 0,
                i == 0 ? Long.MAX_VALUE : i == 1 ? 10 : Integer.MAX_VALUE);
        return new ResearchStatus(owner, value);
    }

    String label() {
        String[] labels = {"Apagada", "Esperando el mapa", "Revisando recompensas", "Reclamando",
                "Capturando recompensa", "Al día", "Encuentros en espera de cooldown",
                "Sin espacio u objetos suficientes", "Hay una recompensa pendiente de confirmar",
                "Hay elecciones para resolver manualmente", "Encuentro pendiente de captura manual"};
        return labels[status] + "\nEsta sesión · Reclamadas: " + claimed + " · Capturados: " +
                captured + "\nEncuentros pendientes: " + pending +
                (skipped > 0 ? " · Elecciones pendientes: " + skipped : "");
    }

    String rewardText() {
        String text = xp > 0 ? "Recompensa reclamada · +" + xp + " PE" : "Recompensa reclamada";
        if (dust > 0) text += " · +" + dust + " polvo estelar";
        if (items > 0) text += " · " + items + " objetos";
        return text;
    }
}
