/*
 * Builds shell scripts that run on the device to report the game's state and to stop a capture
 * watcher. script() prints a WATCHER line taken from the PID file, CLOSED when the game is not
 * running, and a PROCESS line made of the boot id, the PID and the start time from field 22 of
 * /proc/PID/stat. It then prints RUNNING, or a dumpsys-based verdict when the process is not yet
 * known. stopWatcher() kills only the matching watcher.
 */
package app.ixtarex;

final class GameProcessProbe {
    private static final String DIRECTORY = "/data/local/tmp/ixtarex-capture";

    static String script(boolean processKnown) {
        return "set -eu\n"
                + "d='" + DIRECTORY + "'\n"
                + "if [ -f \"$d/watcher.pid\" ] && [ ! -L \"$d/watcher.pid\" ]; then "
                + "p=$(cat \"$d/watcher.pid\"); "
                + "case \"$p\" in ''|*[!0-9]*) ;; *) printf 'WATCHER %s\\n' \"$p\";; esac; "
                + "fi\n"
                + "if ! pidof com.nianticlabs.pokemongo >/dev/null; then echo CLOSED; exit 0; fi\n"
                + "p=$(pidof com.nianticlabs.pokemongo); "
                + "case \"$p\" in ''|*[!0-9]*) ;; *) if b=$(cat /proc/sys/kernel/random/boot_id) && s=$(awk '{print $22}' /proc/$p/stat); then "
                + "printf 'PROCESS %s:%s:%s\\n' \"$b\" \"$p\" \"$s\"; fi;; esac\n"
                + (processKnown
                ? "echo RUNNING\n"
                // Otherwise look for the game in the activity manager's history.
                : "if report=$(dumpsys activity activities 2>/dev/null); then\n"
                + "printf '%s\\n' \"$report\" | awk "
                + "'/ACTIVITY MANAGER ACTIVITIES/{valid=1} "
                + "/Hist[[:space:]]+#[0-9]+: ActivityRecord.* com[.]nianticlabs[.]pokemongo\\//{found=1} "
                + "END {if (!valid) print \"UNKNOWN\"; else if (found) print \"RUNNING\"; else print \"CLOSED\"}'\n"
                + "else echo UNKNOWN; fi\n");
    }

    static String stopWatcher(String pid) {
        // PID 1 and any value that is not 1 to 10 digits with no leading zero are rejected before
        // being placed in the script.
        if (!pid.matches("[1-9][0-9]{0,9}") || pid.equals("1")) {
            throw new IllegalArgumentException("Invalid watcher PID");
        }
        return "set -eu\n"
                + "d='" + DIRECTORY + "'\n"
                + "[ -f \"$d/watcher.pid\" ] && [ ! -L \"$d/watcher.pid\" ] || exit 0\n"
                + "p=$(cat \"$d/watcher.pid\"); [ \"$p\" = '" + pid + "' ] && [ \"$p\" -gt 1 ] || exit 0\n"
                + "[ -r \"/proc/$p/cmdline\" ] || exit 0\n"
                + "command=$(tr '\\000' ' ' < \"/proc/$p/cmdline\")\n"
                + "case \"$command\" in \"$d/capture-loader --package com.nianticlabs.pokemongo --watch \"*) "
                + "kill \"$p\" 2>/dev/null || true;; esac\n";
    }
}
