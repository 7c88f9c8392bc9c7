package com.belmelia.airplay;

public final class R {
  private R() {}

  public static final class color {
    public static final int black = 0x7f050021;

    public static final int logo_background = 0x7f050069;

    public static final int purple_200 = 0x7f0502ff;

    public static final int purple_500 = 0x7f050300;

    public static final int purple_700 = 0x7f050301;

    public static final int teal_200 = 0x7f05030e;

    public static final int teal_700 = 0x7f05030f;

    public static final int white = 0x7f050312;

    private color() {}
  }

  public static final class drawable {
    public static final int baseline_speaker_24 = 0x7f070079;

    public static final int next = 0x7f0700e3;

    public static final int pause = 0x7f0700f0;

    public static final int play = 0x7f0700f1;

    public static final int prev = 0x7f0700f2;

    public static final int vol0 = 0x7f0700f6;

    public static final int vol1 = 0x7f0700f7;

    private drawable() {}
  }

  public static final class id {
    public static final int action_exit = 0x7f08003a;

    public static final int action_rate = 0x7f080041;

    public static final int action_share = 0x7f080042;

    public static final int album = 0x7f080049;

    public static final int artist = 0x7f080051;

    public static final int button = 0x7f08005f;

    public static final int buttonl = 0x7f080061;

    public static final int buttonr = 0x7f080062;

    public static final int ib_next = 0x7f0800c5;

    public static final int ib_playpause = 0x7f0800c6;

    public static final int ib_prev = 0x7f0800c7;

    public static final int iv = 0x7f0800d5;

    public static final int main_layout = 0x7f0800e4;

    public static final int minus = 0x7f080100;

    public static final int plus = 0x7f08014c;

    public static final int sec_layout = 0x7f080171;

    public static final int seek = 0x7f080172;

    public static final int seekprg = 0x7f080173;

    public static final int status = 0x7f080193;

    public static final int title = 0x7f0801b7;

    public static final int tvduration = 0x7f0801c6;

    public static final int tvprog = 0x7f0801c7;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class menu {
    public static final int menu = 0x7f0d0000;

    private menu() {}
  }

  public static final class mipmap {
    public static final int logo = 0x7f0e0000;

    public static final int logo_foreground = 0x7f0e0001;

    public static final int logo_round = 0x7f0e0002;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f11001c;

    private string() {}
  }

  public static final class style {
    public static final int Theme_Netcat = 0x7f120271;

    private style() {}
  }

  public static final class xml {
    public static final int backup_rules = 0x7f140000;

    public static final int data_extraction_rules = 0x7f140002;

    private xml() {}
  }
}
