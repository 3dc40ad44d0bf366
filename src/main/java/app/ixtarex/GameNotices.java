package app.ixtarex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;

final class GameNotices {
    private static final class Notice {
        final String key;
        final int tone;
        final int duration;
        final String header;
        final String body;
        final String detail;
        final long created;
        boolean hundo;
        boolean shiny;
        boolean shinyOnly;
        int species;
        int feedback;
        boolean preview;
        Notice(String key, int tone, int duration, String header, String body,
               String detail, long now) {
            this.key = key;
            this.tone = tone;
            this.duration = duration;
            this.header = encode(header, key.equals("status") || key.equals("heal") ? 140 : 160);
            this.body = encode(body, 320);
            this.detail = encode(detail, 320);
            this.created = now;
            this.shiny = body != null && body.contains("✨");
        }

        int priority() {
            return !key.equals("capture") ? 0
                    : hundo ? 4 : shiny ? 3 : species > 0 ? 2 : 1;
        }
    }

    private final ArrayDeque<Notice> queue = new ArrayDeque<>();
    private final LinkedHashMap<Long, Integer> awaitingPresentation = new LinkedHashMap<>();
    private String owner = "-";
    private long connection;
    private long serial;
    private long until;
    private int activePriority;
    private boolean hide;
    private Notice activeStatus;
    private boolean statusRefresh;

    synchronized void bind(String nextOwner, long nextConnection) {
        if (!owner.equals(nextOwner) || connection != nextConnection) {
            queue.clear();
            awaitingPresentation.clear();
            activeStatus = null;
            statusRefresh = false;
            until = 0L;
            hide = true;
            owner = nextOwner;
            connection = nextConnection;
        }
    }

    synchronized void clear() {
        awaitingPresentation.clear();
        queue.clear();
        activeStatus = null;
        statusRefresh = false;
        until = 0L;
        hide = true;
    }

    synchronized boolean showing(long now) {
        return now < until || !queue.isEmpty();
    }

    synchronized void offer(String key, int tone, int duration, String header,
                            String body, String detail, long now) {
        if (owner.equals("-")) {
            return;
        }
        queue.removeIf(item -> item.key.equals(key) && !key.equals("capture"));
        Notice next = new Notice(key, tone, Math.max(2000, Math.min(8000, duration)),
                header, body, detail, now);
        if ((key.equals("status") || key.equals("heal")) && activeStatus != null
                && activeStatus.key.equals(key) && now < until) {
            if (activeStatus.header.equals(next.header) && activeStatus.body.equals(next.body)
                    && activeStatus.detail.equals(next.detail)) {
                return;
            }
            activeStatus = next;
            statusRefresh = true;
            return;
        }
        if (key.equals("capture")) {
            enqueueCapture(next, now);
            return;
        }
        if (queue.size() >= 8) {
            Notice lowest = null;
            for (Notice item : queue) {
                if (item.priority() == 0) {
                    lowest = item;
                }
            }
            if (lowest == null) {
                return;
            }
            queue.remove(lowest);
        }
        queue.addLast(next);
    }

    synchronized boolean offerMighty(String account, int species, boolean shiny,
                                     String header, String body, String detail,
                                     long now) {
        if (!owner.equals(account) || species < 1 || species > 1025) {
            return false;
        }
        Notice notice = new Notice("capture", 1, 4000, header, body, detail, now);
        notice.species = species;
        notice.shiny = shiny;
        notice.feedback = 1 | (shiny ? 2 : 0);
        enqueueCapture(notice, now);
        return true;
    }

    synchronized boolean offerHundo(String account, int species, boolean shiny,
                                    boolean mighty, String header, String body,
                                    String detail, long now) {
        if (!owner.equals(account) || owner.equals("-")) {
            return false;
        }
        Notice notice = new Notice("capture", 1, 5000, header, body, detail, now);
        notice.species = species > 0 && species <= 1025 ? species : 0;
        notice.hundo = true;
        notice.shiny = shiny;
        notice.feedback = (mighty ? 1 : 0) | 8 | (shiny ? 2 : 0);
        enqueueCapture(notice, now);
        return queue.contains(notice);
    }

    synchronized boolean offerShiny(String account, int species, String header,
                                    String body, String detail, long now) {
        if (!owner.equals(account) || owner.equals("-") || species < 1 || species > 1025) {
            return false;
        }
        Notice notice = new Notice("capture", 1, 4000, "SHINY " + header, body, detail, now);
        notice.species = species;
        notice.shinyOnly = true;
        notice.shiny = true;
        notice.feedback = 2;
        enqueueCapture(notice, now);
        return true;
    }

    synchronized boolean offerFeedback(String account, String key, int feedback,
                                       String header, String body, String detail,
                                       long now) {
        if (!owner.equals(account) || owner.equals("-") || feedback != 2 && feedback != 4) {
            return false;
        }
        Notice notice = new Notice(key, feedback == 2 ? 1 : 0, 5000, header, body, detail, now);
        notice.feedback = feedback;
        if (feedback == 2) {
            notice.shiny = true;
            enqueueCapture(notice, now);
            return true;
        }
        queue.removeIf(item -> item.key.equals(key));
        if (queue.size() >= 8) {
            return false;
        }
        queue.addLast(notice);
        return true;
    }

    private void enqueueCapture(Notice notice, long now) {
        if (notice.priority() == 1) {
            queue.removeIf(item -> item.priority() == 1);
        }
        ArrayList<Notice> next = new ArrayList<>(queue);
        next.add(notice);
        next.sort((first, second) -> Integer.compare(second.priority(), first.priority()));
        queue.clear();
        for (Notice item : next) {
            if (queue.size() == 8) {
                break;
            }
            queue.addLast(item);
        }
        if (now >= until || notice.priority() >= activePriority) {
            until = 0;
            statusRefresh = false;
            activeStatus = null;
        }
    }

    synchronized boolean previewMighty(String account, boolean shiny, String header,
                                       String body, String detail, long now) {
        if (!owner.equals(account)) {
            return false;
        }
        Notice notice = new Notice("mighty_preview", 0, 8000, header, body, detail, now);
        notice.species = 149;
        notice.shiny = shiny;
        notice.preview = true;
        queue.removeIf(item -> item.preview);
        if (queue.size() >= 8) {
            queue.removeLast();
        }
        queue.addFirst(notice);
        until = 0;
        return true;
    }

    synchronized String next(String requestId, long now) {
        return next(requestId, now, -1);
    }

    synchronized String next(String requestId, long now, int style) {
        return next(requestId, now, style, false, true);
    }

    synchronized String next(String requestId, long now, int style,
                             boolean protocolThree, boolean captureVisible) {
        if (style < -1 || style > 2) {
            throw new IllegalArgumentException("Invalid notice style");
        }
        if (hide) {
            hide = false;
            return "HIDENOTICE " + requestId;
        }
        if (statusRefresh && activeStatus != null) {
            statusRefresh = false;
            until = now + activeStatus.duration;
            return "NOTICE " + requestId + " " + ++serial + " " + owner + " " + activeStatus.tone
                    + " " + activeStatus.duration + " "
                    + encode("STATE " + activeStatus.key + " ", 160)
                    + (activeStatus.header.equals("-") ? "" : activeStatus.header)
                    + " " + activeStatus.body + " " + activeStatus.detail
                    + (style < 0 ? "" : " " + style);
        }
        if (now < until) {
            return null;
        }
        if (!captureVisible && !queue.isEmpty() && queue.peekFirst().key.equals("capture")) {
            return null;
        }
        while (!queue.isEmpty()) {
            Notice notice = queue.removeFirst();
            int ttl = notice.hundo ? 120000 : notice.key.equals("capture") ? 60000 : 10000;
            if (now - notice.created > ttl) {
                continue;
            }
            until = now + notice.duration;
            activePriority = notice.priority();
            activeStatus = notice.key.equals("status") || notice.key.equals("heal")
                    ? notice.feedback == 0 ? notice : null : null;
            String header = notice.header;
            if (activeStatus != null) {
                header = encode("STATE " + notice.key + " ", 160)
                        + (notice.header.equals("-") ? "" : notice.header);
            }
            int protocolTone = protocolThree || notice.tone != 3 ? notice.tone : 2;
            long noticeId = ++serial;
            if (notice.feedback != 0 && !notice.preview) {
                awaitingPresentation.put(noticeId, notice.feedback);
            }
            while (awaitingPresentation.size() > 16) {
                awaitingPresentation.remove(awaitingPresentation.keySet().iterator().next());
            }
            return notice.species > 0
                    ? "NOTICE " + requestId + " " + noticeId + " " + owner + " " + notice.tone
                    + " " + notice.duration
                    + " " + notice.header + " "
                    + notice.body + " " + notice.detail + " " + (style >= 0 ? style : 0) + " "
                    + (notice.preview ? 0 : 1) + " " + notice.species + " "
                    + (notice.shiny ? 1 : 0) + (notice.preview ? " 1" : "")
                    : "NOTICE " + requestId
                    + " " + noticeId + " " + owner + " " + protocolTone
                    + " " + notice.duration + " " + header + " " + notice.body + " "
                    + notice.detail + (style < 0 ? "" : " " + style)
                    + (protocolThree && style >= 0
                    ? " " + (notice.key.equals("capture") ? notice.tone : 0) : "");
        }
        return null;
    }

    synchronized boolean presented(String account, long noticeId) {
        return takeFeedback(account, noticeId) != 0;
    }

    synchronized int takeFeedback(String account, long noticeId) {
        if (!owner.equals(account)) {
            return 0;
        }
        Integer feedback = awaitingPresentation.remove(noticeId);
        return feedback != null ? feedback : 0;
    }

    // Hex-encodes the UTF-8 bytes of the text, cut to at most maximumBytes; "-" when empty.
    static String encode(String text, int maximumBytes) {
        if (text == null || text.isEmpty()) {
            return "-";
        }
        StringBuilder limited = new StringBuilder();
        int bytes = 0;
        int index = 0;
        while (index < text.length()) {
            int code = text.codePointAt(index);
            index += Character.charCount(code);
            if (Character.isISOControl(code) || code >= 0xd800 && code <= 0xdfff) {
                code = ' ';
            }
            String value = new String(Character.toChars(code));
            int length = value.getBytes(StandardCharsets.UTF_8).length;
            if (bytes + length > maximumBytes) {
                break;
            }
            limited.append(value);
            bytes += length;
        }
        byte[] input = limited.toString().getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder(input.length * 2);
        char[] digits = "0123456789abcdef".toCharArray();
        for (byte value : input) {
            hex.append(digits[(value & 0xff) >>> 4]).append(digits[value & 0x0f]);
        }
        return hex.length() == 0 ? "-" : hex.toString();
    }
}
