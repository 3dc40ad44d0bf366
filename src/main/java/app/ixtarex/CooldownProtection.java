/*
 * Holds an immutable protection state for one owner, taken at a sampling time. sample derives the
 * state from the inputs, and stateAt rereads it later. stateAt falls back to UNKNOWN if the owner
 * changed or is "-", or if the sample is at least 2 seconds old or lies in the future.
 */
package app.ixtarex;

final class CooldownProtection {
    /**
     * The order matters: blocked treats every code above CLEAR as blocking.
     */
    static final int OFF = 0, CLEAR = 1, ACTIVE = 2, UNKNOWN = 3, MOVING = 4;

    final int state;
    final String owner;
    final long deadline;
    final long sampled;

    CooldownProtection(int state, String owner, long deadline, long sampled) {
        this.state = state;
        this.owner = owner;
        this.deadline = deadline;
        this.sampled = sampled;
    }

    static CooldownProtection sample(boolean enabled, String owner, long remaining, long now, boolean moving) {
        return sample(enabled, owner, remaining, now, moving, true);
    }

    static CooldownProtection sample(boolean enabled, String owner, long remaining,
                                     long now, boolean moving, boolean referenceKnown) {
        // Movement is checked first, so it blocks even when protection is off.
        if (moving) return new CooldownProtection(owner.equals("-") ? UNKNOWN : MOVING, owner, 0, now);
        if (!enabled) return new CooldownProtection(OFF, owner, 0, now);
        if (owner.equals("-")) return new CooldownProtection(UNKNOWN, owner, 0, now);
        if (!referenceKnown) return new CooldownProtection(CLEAR, owner, now, now);

        if (owner.equals("-") || remaining < 0) return new CooldownProtection(UNKNOWN, owner, 0, now);

        int state = remaining > 0 ? ACTIVE : CLEAR;
        // The deadline is capped at two hours from now. For example, 3 h remaining gives now + 2
        // h, and 0 gives CLEAR with a deadline of now.
        long end = now + Math.min(2L * 60L * 60L * 1_000L, remaining);
        return new CooldownProtection(state, owner, end, now);
    }

    int stateAt(long now, String currentOwner) {
        if (state == OFF) return OFF;
        if (!owner.equals(currentOwner) || owner.equals("-") || now < sampled || now - sampled >= 2_000L) {
            return UNKNOWN;
        }
        // An ACTIVE state reads as CLEAR once its deadline has passed.
        return state == ACTIVE && now >= deadline ? CLEAR : state;
    }

    boolean blocked(long now, String currentOwner) {
        return stateAt(now, currentOwner) > CLEAR;
    }

    long remaining(long now) {
        return Math.max(0, deadline - now);
    }

    String wire(long now) {
        // The last field is the now passed in, not the sampled time.
        return state + "," + owner + "," + deadline + "," + now;
    }
}
