package app.ixtarex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class CaptureProtocol {
    static final int MAX_LINE = 8192;

    private CaptureProtocol() {}

    static void requireReady(String[] fields) throws IOException {
        if ((fields.length != 2 && fields.length != 3) || !"READY".equals(fields[0]))
            throw new IOException("Engine is not ready");
        if (fields.length == 2) return;
        // The legacy "gymflow1" capability is accepted as "gymflow2".
        String caps = fields[2].replace("gymflow1,", "gymflow2,");
        if (caps.endsWith("gymflow1"))
            caps = caps.substring(0, caps.length() - "gymflow1".length()) + "gymflow2";
        if (caps.isEmpty() || (!"inventory1,league1,shiny1,encstats1,notice1,galar1,shinyeco1,shinyview1,shinyview2,bulktransfer1,raidtransfer1,shinywait1,gymflow2,rocketroute1,maxroute1,raidroute1,feedroute1,mighty1,sounds1,noticecompact1,routehud1,xferrules1,shinymaprestore1,shinyopen1,photos1,detailcard1,researchdiag1,rocketradar1,rocketballoon1,transferinventory1,galarassist1,smartswap1".equals(caps)
                && !"inventory1,league1,shiny1,encstats1,notice1,galar1,shinyeco1,shinyview1,shinyview2,bulktransfer1,raidtransfer1,shinywait1,gymflow2,rocketroute1,maxroute1,raidroute1,feedroute1,mighty1,sounds1,noticecompact1,routehud1,xferrules1,shinymaprestore1,shinyopen1,photos1,detailcard1,researchdiag1,rocketradar1,rocketballoon1,transferinventory1,galarassist1,smartswap1".startsWith(caps + ",")))
            throw new IOException("Unknown engine capabilities");
    }

    static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i <= MAX_LINE; i++) {
            int value = input.read();
            if (value < 0) throw new IOException("Disconnected");
            if (value == '\n')
                return new String(out.toByteArray(), StandardCharsets.US_ASCII);
            if (i == MAX_LINE || value < 32 || value > 126)
                throw new IOException("Invalid protocol line");
            out.write(value);
        }
        throw new IOException("Invalid protocol line");
    }

    static String[] authenticate(String line, String expected) throws IOException {
        String[] fields = line.split(" ", -1);
        if (fields.length < 2 || !fields[1].equals(expected))
            throw new IOException("Invalid session");
        return fields;
    }

    static CaptureResult result(String[] f) throws IOException {
        if ((f.length != 9 && f.length != 10 && f.length != 12 && f.length != 13 && f.length != 19)
                || !"RESULT".equals(f[0])
                || !f[2].matches("[A-Za-z0-9_.:-]{1,120}"))
            throw new IOException("Invalid result");
        CaptureResult.Outcome outcome;
        if ("CAPTURED".equals(f[3])) outcome = CaptureResult.Outcome.CAPTURED;
        else if ("FLED".equals(f[3])) outcome = CaptureResult.Outcome.FLED;
        else throw new IOException("Unconfirmed outcome");
        int attempts = integer(f[4], 0, 100_000);
        int great = integer(f[5], -1, 15);
        int excellent = integer(f[6], -1, 15);
        int nice = integer(f[7], -1, 15);
        int exceptional = integer(f[8], -1, 1);
        int disposition = f.length >= 10 ? integer(f[9], 0, 12) :
                outcome == CaptureResult.Outcome.FLED ? 0 : 5;
        // Disposition 0 is reserved for, and required by, a fled encounter.
        if ((outcome == CaptureResult.Outcome.FLED) != (disposition == 0))
            throw new IOException("Invalid transfer disposition");
        int streak = f.length >= 12 ? (int) number(f[10], -1, 1_000_000) : -1;
        long eventTime = f.length >= 12 ? number(f[11], 0, Long.MAX_VALUE) : 0;
        int source = f.length >= 13 ? integer(f[12], 0, 6) : 0;
        if ((source & 3) == 3)
            throw new IOException("Invalid capture source");
        String owner = "-", species = "0", spawn = "0";
        int mighty = -1, requested = -1, battles = -1;
        if (f.length == 19) {
            owner = f[13];
            if (!owner.equals("-")
                    && (!owner.matches("[0-9a-f]{2,256}")
                    || (owner.length() & 1) != 0)) {
                throw new IOException("Invalid capture owner");
            }
            species = exactId(f[14]);
            spawn = exactId(f[15]);
            mighty = integer(f[16], -1, 1);
            requested = integer(f[17], -1, 100_000);
            battles = integer(f[18], -1, 100_000);
            if (mighty == 1 && outcome == CaptureResult.Outcome.CAPTURED
                    && (owner.equals("-") || species.equals("0")
                        || spawn.equals("0"))) {
                throw new IOException("Missing Mighty confirmation");
            }
        }
        return new CaptureResult(f[2], outcome, attempts, great, excellent, nice,
                exceptional < 0 ? null : exceptional == 1,
                disposition, streak, eventTime, source, owner, species, spawn,
                mighty, requested, battles);
    }

    static String exactId(String value) throws IOException {
        if (!value.matches("0|[1-9][0-9]{0,19}")
                || (value.length() == 20 && value.compareTo("18446744073709551615") > 0))
            throw new IOException("Invalid exact encounter ID");
        return value;
    }

    static long number(String value, long min, long max) throws IOException {
        try {
            if (!value.matches("-?[0-9]{1,19}")) throw new NumberFormatException();
            long result = Long.parseLong(value);
            if (result < min || result > max) throw new NumberFormatException();
            return result;
        } catch (NumberFormatException e) {
            throw new IOException("Invalid event number");
        }
    }

    private static int integer(String value, int min, int max) throws IOException {
        try {
            if (!value.matches("-?[0-9]{1,6}")) throw new NumberFormatException();
            int result = Integer.parseInt(value);
            if (result < min || result > max)
                throw new NumberFormatException();
            return result;
        } catch (NumberFormatException e) {
            throw new IOException("Invalid result field");
        }
    }
}
