package app.ixtarex;

import java.util.Arrays;

/** Decides whether to wait, retry or skip a destination that stays unavailable. */
final class RouteRecoveryPolicy {
    static final int WAIT = 0,RETRY = 1,SKIP = 2,NONE = 0,RESTART = 3,OMIT = 4,UNCERTAIN = 5;
    static final int WAITING = 1,CLOSING = 2;
    final int action,waitSeconds,intervalSeconds;
    private final long[] since = new long[32];
    private boolean closed,closing;private long due,closeAt;

    RouteRecoveryPolicy(int action,int waitSeconds,int intervalSeconds){
        this.action=Math.max(WAIT,Math.min(SKIP,action));this.waitSeconds=clamp(waitSeconds);
        this.intervalSeconds=clamp(intervalSeconds);reset();
    }
    static int clamp(int value){return Math.max(15,Math.min(300,value));}
    void reset(){Arrays.fill(since,-1);closed=false;closing=false;due=0;closeAt=0;}
    boolean closing(){return closing;}
    void resumeClosing(long now){if(closing){closeAt=now;closed=false;due=0;}}
    long elapsed(long now,int intended){return intended<0||intended>=since.length||since[intended]<0?0:Math.max(0,now-since[intended]);}
    int sample(long now,int intended,int screen,boolean request){
        if(!request)return NONE;
        // screen flag bits: 0x80 set while none of 0xe means the destination is unavailable
        boolean unavailable=(screen&0x80)!=0&&(screen&0xe)==0;
        if(closing){
            if(!unavailable)return now-closeAt>=30000?UNCERTAIN:CLOSING;
            if((screen&0x201)!=0x201)return now-closeAt>=30000?UNCERTAIN:CLOSING;
            if(!closed){closed=true;due=now+intervalSeconds*1000L;}
            if(action==SKIP)return OMIT;return now>=due?RESTART:WAITING;
        }
        if(!unavailable||intended<0||intended>=since.length)return NONE;
        if(since[intended]<0||now<since[intended])since[intended]=now;
        if(action==WAIT||now-since[intended]<waitSeconds*1000L)return WAITING;
        closing=true;closeAt=now;return CLOSING;
    }
    static int stage(int state,boolean closing){
        if(state==5)return 4;
        if(state==6||state==7)return 5;
        if(state==8)return 6;
        if(closing)return 3;
        if(state==2)return 1;
        return state==3||state==4||state==17?2:0;
    }
}
