/*
 * Package-wide static state: progress positions plus registered and pro values, all zero at class
 * load.
 */
package com.belmelia.airplay;

public class Globals {

    static long progressStart = 0, progressCurrent = 0 , progressEnd = 0;
    static int registered = 0;
    static int pro = 0;
}
