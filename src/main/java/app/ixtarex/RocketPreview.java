package app.ixtarex;

import java.io.IOException;

final class RocketPreview {
    final String wire;
    final String owner;
    final int species;
    final int type1;
    final int type2;
    private final NearbyMapData.Row row;

    private RocketPreview(String wire, String[] part) throws IOException {
        this.wire = wire;
        owner = part[0];
        species = (int) CaptureProtocol.number(part[2], 0, 100_000);
        type1 = (int) CaptureProtocol.number(part[3], 0, 18);
        type2 = (int) CaptureProtocol.number(part[4], 0, 18);
        if (owner.isEmpty() || owner.length() > 256 || owner.length() % 2 != 0 || !owner.matches("[0-9a-f]+"))
            throw new IOException("Invalid Rocket owner");
        row = new NearbyMapData.Row("0-1,0,0,0,-1,-1,64,0,0,0,-," + part[1] + ",0,-");
        if (row.rocket.isEmpty() || !row.rocket.matches("Character[A-Za-z0-9_]+"))
            throw new IOException("Invalid Rocket character");
    }

    static RocketPreview parse(String wire) throws IOException {
        if ("-".equals(wire)) return null;
        if (wire.length() > 450) throw new IOException("Invalid Rocket preview");
        String[] part = wire.split(",", -1);
        if (part.length != 5) throw new IOException("Invalid Rocket preview");
        return new RocketPreview(wire, part);
    }

    String pokemonTypes() {
        String[] labels = {"", "Normal", "Lucha", "Volador", "Veneno", "Tierra", "Roca", "Bicho",
                "Fantasma", "Acero", "Fuego", "Agua", "Planta", "Eléctrico", "Psíquico", "Hielo",
                "Dragón", "Siniestro", "Hada"};
        return type1 == 0 ? "" : labels[type1] + (type2 > 0 && type2 != type1 ? " · " +
                labels[type2] : "");
    }

    String name() {
        return row.rocketName();
    }

    String type() {
        return row.rocketType();
    }
}
