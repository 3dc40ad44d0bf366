package app.ixtarex;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_launcher_background = 2131099676;
        public static int ic_launcher_foreground = 2131099677;
        public static int ic_notification = 2131099678;
        public static int ic_ixtarex = 2131099679;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        private mipmap() {}
    }
    public static final class raw {
        public static int feed_codec_key = 2131427328;
        public static int shiny_species = 2131427329;
        public static int species_names = 2131427330;
        private raw() {}
    }
    public static final class xml {
        public static int locales_config = 2131689472;
        private xml() {}
    }
}
