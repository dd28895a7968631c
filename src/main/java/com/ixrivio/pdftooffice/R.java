package com.ixrivio.pdftooffice;

public final class R {
    private R() {}

    public static final class font {
        public static int montserrat_arabic_400 = 0x7f050000;
        public static int montserrat_arabic_500 = 0x7f050001;
        public static int montserrat_arabic_600 = 0x7f050002;
        public static int montserrat_arabic_700 = 0x7f050003;
        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_bg = 0x7f090001;
        public static int ic_launcher_fg = 0x7f090002;
        public static int ic_launcher_mono = 0x7f090003;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;
        private xml() {}
    }
}
