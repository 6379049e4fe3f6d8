package com.fenmenex;

public final class R {
    private R() {}

    public static final class array {
        public static int top40_languages = 2130903040;

        private array() {}
    }

    public static final class color {
        public static int black = 2131099681;
        public static int colorAccent = 2131099696;
        public static int colorAccentDark = 2131099697;
        public static int darkGrey = 2131099698;
        public static int lightGrey = 2131099747;
        public static int onPrimary = 2131100404;
        public static int onSurface = 2131100405;
        public static int onSurfaceMuted = 2131100406;
        public static int outline = 2131100407;
        public static int statusError = 2131100423;
        public static int surface = 2131100424;
        public static int surfaceContainer = 2131100425;
        public static int surfaceVariant = 2131100426;
        public static int windowBackground = 2131100435;

        private color() {}
    }

    public static final class drawable {
        public static int bg_card_surface = 2131230841;
        public static int bg_icon_button = 2131230842;
        public static int bg_ime_panel = 2131230843;
        public static int bg_input_surface = 2131230844;
        public static int bg_page_gradient = 2131230845;
        public static int bg_status_chip = 2131230846;
        public static int ic_auto_off_36dp = 2131230862;
        public static int ic_auto_on_36dp = 2131230863;
        public static int ic_cancel_36dp = 2131230870;
        public static int ic_copy = 2131230873;
        public static int ic_english_off_36dp = 2131230874;
        public static int ic_english_on_36dp = 2131230875;
        public static int ic_info_48dp = 2131230876;
        public static int ic_keyboard_36dp = 2131230877;
        public static int ic_keyboard_del_48dp = 2131230879;
        public static int ic_keyboard_return_48dp = 2131230880;
        public static int ic_launcher_background = 2131230881;
        public static int ic_launcher_foreground = 2131230882;
        public static int ic_launcher_foreground_adaptive = 2131230883;
        public static int ic_launcher_foreground_settings = 2131230884;
        public static int ic_launcher_foreground_splash = 2131230885;
        public static int ic_mic_48dp = 2131230889;
        public static int ic_mic_foreground = 2131230890;
        public static int ic_mic_foreground_monochrome = 2131230891;
        public static int mic_dark_48dp = 2131230919;
        public static int recognizer_background = 2131230972;
        public static int rounded_background = 2131230973;
        public static int rounded_button_background = 2131230974;
        public static int rounded_button_background_pressed = 2131230975;
        public static int rounded_button_frame = 2131230976;

        private drawable() {}
    }

    public static final class id {
        public static int audioLevelView = 2131296341;
        public static int btnCancel = 2131296359;
        public static int btnDel = 2131296360;
        public static int btnEnter = 2131296361;
        public static int btnInfo = 2131296362;
        public static int btnKeyboard = 2131296363;
        public static int btnModeAuto = 2131296364;
        public static int btnRecord = 2131296365;
        public static int btnTranslate = 2131296366;
        public static int etApiKey = 2131296449;
        public static int fabCopy = 2131296453;
        public static int layout_buttons = 2131296506;
        public static int layout_mode_chinese = 2131296507;
        public static int layout_tts = 2131296508;
        public static int mode_append = 2131296548;
        public static int mode_simple_chinese = 2131296549;
        public static int mode_translate = 2131296550;
        public static int mode_tts = 2131296551;
        public static int processing_bar = 2131296639;
        public static int scrollView = 2131296663;
        public static int tvResult = 2131296769;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_recognition_service_settings = 2131492893;
        public static int activity_recognize = 2131492894;
        public static int voice_service = 2131492992;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_settings = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int append = 2131755038;
        public static int auto_button = 2131755039;
        public static int auto_lang = 2131755040;
        public static int copy_to_clipboard = 2131755059;
        public static int delete_button = 2131755060;
        public static int dialog_Later_button = 2131755061;
        public static int dialog_StarOnGitHub = 2131755062;
        public static int english_only_fast = 2131755063;
        public static int error_no_input = 2131755066;
        public static int exit_button = 2131755067;
        public static int info = 2131755074;
        public static int instructions = 2131755075;
        public static int language = 2131755077;
        public static int mistral_api_key_help = 2131755116;
        public static int mistral_api_key_hint = 2131755117;
        public static int mistral_api_key_label = 2131755118;
        public static int mistral_api_key_missing = 2131755119;
        public static int mode_transcription = 2131755120;
        public static int mode_translation = 2131755121;
        public static int model_output = 2131755122;
        public static int multi_lingual_fast = 2131755185;
        public static int multi_lingual_slow = 2131755186;
        public static int need_record_audio_permission = 2131755187;
        public static int please_wait = 2131755194;
        public static int processing = 2131755196;
        public static int processing_done = 2131755197;
        public static int record_button = 2131755198;
        public static int return_button = 2131755199;
        public static int select_model = 2131755204;
        public static int simple_chinese = 2131755207;
        public static int start = 2131755208;
        public static int status = 2131755209;
        public static int streaming_done = 2131755211;
        public static int streaming_finalizing = 2131755212;
        public static int streaming_listening = 2131755213;
        public static int streaming_live = 2131755214;
        public static int text_to_speech = 2131755216;
        public static int translate = 2131755217;
        public static int tts_initialization_failed = 2131755218;
        public static int tts_language_not_supported = 2131755219;
        public static int update = 2131755220;
        public static int voice_input = 2131755223;
        public static int voice_input_subtitle = 2131755224;

        private string() {}
    }

    public static final class style {
        public static int Theme_VoxtralFloating = 2131821206;
        public static int Theme_Voxtral_ActionBar = 2131821204;
        public static int Theme_Voxtral_NoActionBar = 2131821205;
        public static int Widget_Voxtral_Button = 2131821705;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131951616;
        public static int voxtral_recognition_service_metadata = 2131951617;
        public static int voxtral_voice_input = 2131951618;

        private xml() {}
    }
}
