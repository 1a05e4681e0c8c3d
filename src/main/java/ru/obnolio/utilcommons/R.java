package ru.obnolio.utilcommons;

public final class R {
    public static final class color {
        public static final int gray=0x7f050000;
    }
    public static final class drawable {
        public static final int document=0x7f020072;
        public static final int file=0x7f020078;
        public static final int floppy=0x7f02007c;
        public static final int folder=0x7f02007d;
        public static final int folder_horizontal=0x7f02007e;
        public static final int icon=0x7f0200b7;
        public static final int shortcut_overlay=0x7f0200fc;
    }
    public static final class id {
        public static final int fdButtonCancel=0x7f0c00d7;
        public static final int fdButtonCreate=0x7f0c00d8;
        public static final int fdButtonNew=0x7f0c00d3;
        public static final int fdButtonSelect=0x7f0c00d4;
        public static final int fdEditTextFile=0x7f0c00d6;
        public static final int fdLinearLayoutCreate=0x7f0c00d5;
        public static final int fdLinearLayoutList=0x7f0c00d1;
        public static final int fdLinearLayoutSelect=0x7f0c00d2;
        public static final int fdrowimage=0x7f0c00da;
        public static final int fdrowtext=0x7f0c00db;
        public static final int path=0x7f0c00d9;
        public static final int relativeLayout01=0x7f0c00d0;
    }
    public static final class layout {
        public static final int file_dialog_main=0x7f030030;
        public static final int file_dialog_row=0x7f030031;
    }
    public static final class string {
        public static final int cancel=0x7f060013;
        public static final int cant_read_folder=0x7f060014;
        public static final int create=0x7f060016;
        public static final int file_name=0x7f060017;
        public static final int location=0x7f060018;
        public static final int nnew=0x7f060019;
        public static final int no_data=0x7f06001a;
        public static final int select=0x7f06001c;
    }
}
