package com.belmelia.airplay;

public class Globals {

    /**
     * Static fields are shared by the whole process and last until it ends.
     */
    static long p1 = 0, p2 = 0 , p3 = 0;
    static int registered = 0;
    static int pro = 0;
}
