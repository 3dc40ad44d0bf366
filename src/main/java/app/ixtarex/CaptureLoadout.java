/*
 * Holds a capture loadout: a ball priority order, a berry priority order and a set of allowed
 * species numbers. Orders are strings of distinct digits, 1–3 for balls and 1–5 for berries, with
 * the earliest digit tried first. The species set is converted to and from a fixed-width hex
 * string, where a hyphen stands for no selection.
 */
package app.ixtarex;

import java.util.BitSet;

final class CaptureLoadout {
    /**
     * 129 bytes give 1032 bit positions, which is enough for numbers 1 to 1025; each byte becomes
     * two hex characters.
     */
    static final int BYTES = 129;
    static final int MAX_SPECIES = 1025;
    final String balls;
    final String berries;
    final BitSet species;

    CaptureLoadout(String balls, String berries, String speciesMask){
        if(!validOrder(balls,3) || !validOrder(berries,5))
                throw new IllegalArgumentException("Invalid order");
        this.balls = balls; this.berries = berries;
        species = decode(speciesMask);
    }

    static boolean validOrder(String order,int count){
        // An empty string passes and means nothing is selected; a string longer than count would
        // have to repeat a digit, so it is rejected early.
        if(order == null || order.length()>count) return false;
        int seen=0;
        for(char c:order.toCharArray()){
            int i = c-'0';
            if(i<1 || i>count) return false;
            // seen records each digit as one bit, so a repeat such as "11" finds bit 1 already set
            // and fails.
            int bit=1<<i;
            if((seen & bit)!=0) return false;
            seen|=bit;
        }
        return true;
    }

    static BitSet decode(String value){
        BitSet out = new BitSet(MAX_SPECIES+1);
        if(value==null || value.isEmpty() || value.equals("-")) return out;
        if(value.length()!=BYTES*2) throw new IllegalArgumentException("Invalid species mask");
        // Bit b of byte i stands for species i*8+b, least significant bit first; for example hex
        // "02" at byte 3 sets only species 25. Bit 0 of byte 0 and any position past 1025 throw
        // rather than being ignored.
        for(int i=0;i<BYTES;i++){
            int hi = Character.digit(value.charAt(i*2),16), lo=Character.digit(value.charAt(i*2+1),16);
            if(hi<0 || lo<0) throw new IllegalArgumentException("Invalid mask");
            int b = (hi<<4)|lo;
            for(int bit=0;bit<8;bit++) if((b & 1<<bit)!=0){
                int n = i*8+bit;
                if(n<1 || n>MAX_SPECIES) throw new IllegalArgumentException("Invalid species");
                out.set(n);
            }
        }
        return out;
    }

    static String encode(BitSet selected){
        // length() is one past the highest set index, so only indices 1 to 1025 are accepted.
        if(selected.get(0) || selected.length()>MAX_SPECIES+1) throw new IllegalArgumentException("Invalid species");
        if(selected.isEmpty()) return "-";
        StringBuilder out = new StringBuilder(BYTES*2);
        for(int i=0;i<BYTES;i++){
            int b=0;
            for(int bit=0;bit<8;bit++) if(selected.get(i*8+bit)) b|=1<<bit;
            out.append("0123456789abcdef".charAt(b>>4)).append("0123456789abcdef".charAt(b&15));
        }
        return out.toString();
    }

    /**
     * An empty set permits every positive species number; otherwise only the marked ones are
     * permitted.
     */
    boolean permits(int species){ return species>0 && (this.species.isEmpty()||this.species.get(species));
    }

    String wire(){ return wire(false);
    }

    /** Serialises balls, berries and the species mask; the flag sets an extra marker bit in the last mask byte. */
    String wire(boolean mutableSpecies){
        String s=encode(species);
        if(mutableSpecies && !s.equals("-")){
            int lastByte=(Integer.parseInt(s.substring(BYTES*2-2,BYTES*2),16)|(1<<2));
            s=s.substring(0,BYTES*2-2)+String.format("%02x",lastByte);
        }
        return (balls.isEmpty()?"0":balls)+" "+(berries.isEmpty()?"0":berries)+" "+s;
    }

    /** Swaps the item at index with the one offset places away; out of range leaves the order unchanged. */
    static String move(String order,int index,int offset){
        // For example, move("123",0,1) gives "213".
        int other=index+offset;
        if(index<0||other<0 || index>=order.length() || other>=order.length()) return order;
        char[] out=order.toCharArray(); char t=out[index]; out[index]=out[other]; out[other]=t;
        return new String(out);
    }
}
