package fr.belrelor.momomediaplayer;

/**
 * R class definition - resource identifiers of the app.
 */
public final class R {

	private R() {}

	public static final class layout {
		private layout() {}
		public static int activity_main = 0x7f0b001c;
	}

	public static final class id {
		private id() {}

		// ====== Bottom Nav ======
		public static int tabLibrary = 0x7f0801f0;
		public static int tabPlayer = 0x7f0801f2;
		public static int tabPlaylists = 0x7f0801f3;
		public static int tabConverter = 0x7f0801ef;
		public static int tabSettings = 0x7f0801f4;
		public static int nav_library = 0x7f08015a;
		public static int nav_player = 0x7f08015b;
		public static int nav_playlists = 0x7f08015c;
		public static int nav_converter = 0x7f080159;
		public static int nav_settings = 0x7f08015d;

		// ====== Library & Playlists ======
		public static int listLibrary = 0x7f080117;
		public static int listHistory = 0x7f080116;
		public static int listPlaylists = 0x7f080119;
		public static int spnTvCountry = 0x7f0801d5;
		public static int spnTvCat = 0x7f0801d4;
		public static int spnTvLang = 0x7f0801d6;
		public static int etTvSearch = 0x7f0800d9;
		public static int tvIptvStatus = 0x7f08022d;
		public static int btnScanDevice = 0x7f08007a;
		public static int btnImportM3u = 0x7f080072;
		public static int btnAddIptv = 0x7f080067;
		public static int btnFilterM4b = 0x7f080070;
		public static int btnToggleFavOnly = 0x7f08007f;

		// ====== Settings ======
		public static int chkHwAccel = 0x7f080092;
		public static int btnClearHistory = 0x7f08006b;
		public static int btnToggleTheme = 0x7f080081;
		public static int btnToggleLang = 0x7f080080;

		// ====== Converter ======
		public static int btnConvPickFiles = 0x7f08006d;
		public static int btnConvStart = 0x7f08006e;
		public static int etTrimStart = 0x7f0800d8;
		public static int etTrimEnd = 0x7f0800d7;
		public static int spnConvRes = 0x7f0801d3;
		public static int spnConvMode = 0x7f0801d2;
		public static int tvDropHint = 0x7f08022a;
		public static int tvConvFiles = 0x7f080228;
		public static int tvConvStatus = 0x7f080229;
		public static int progressConv = 0x7f080196;
		public static int btnConvCancel = 0x7f08006c;

		// ====== Player ======
		public static int vlcVideoLayout = 0x7f080241;
		public static int seekBar = 0x7f0801bb;
		public static int playerControlsPanel = 0x7f080190;
		public static int playerTitleBar = 0x7f080191;
		public static int tvNowPlaying = 0x7f08022f;
		public static int tvTime = 0x7f080230;
		public static int tvDuration = 0x7f08022b;
		public static int btnPrev = 0x7f080078;
		public static int btnNext = 0x7f080073;
		public static int btnPlayPause = 0x7f080077;
		public static int btnSpeed = 0x7f08007c;
		public static int btnAspect = 0x7f080068;
		public static int btnSubtitles = 0x7f08007e;
		public static int btnAudioTrack = 0x7f080069;
		public static int btnChapters = 0x7f08006a;
		public static int btnSnapshot = 0x7f08007b;
		public static int btnQuality = 0x7f080079;
		public static int btnOpenFile = 0x7f080074;
		public static int btnOpenUrl = 0x7f080075;
		public static int btnEq = 0x7f08006f;
		public static int btnPip = 0x7f080076;
		public static int tvLiveBadge = 0x7f08022e;
		public static int tvHeaderTitle = 0x7f08022c;
		public static int btnFullscreen = 0x7f080071;
		public static int topHeader = 0x7f08021a;
		public static int bottomNav = 0x7f080062;
		public static int videoContainer = 0x7f080238;
		public static int btnSubSync = 0x7f08007d;
	}

	public static final class string {
		private string() {}
		public static int app_name = 0x7f10001d;
		public static int open_file = 0x7f1000b3;
		public static int open_url = 0x7f1000b4;
		public static int sub_sync = 0x7f1000c3;
		public static int conv_start = 0x7f100035;
		public static int conv_cancel = 0x7f100033;
		public static int pip = 0x7f1000ba;
		public static int no_media = 0x7f1000b2;
		public static int nav_converter = 0x7f1000ad;
		public static int nav_library = 0x7f1000ae;
		public static int nav_playlists = 0x7f1000b0;
		public static int nav_settings = 0x7f1000b1;
		public static int chapters = 0x7f10002e;
		public static int add_sub = 0x7f10001b;
		public static int conv_ready = 0x7f100034;
		public static int equalizer = 0x7f100036;
		public static int fullscreen = 0x7f100045;
		public static int nav_player = 0x7f1000af;
		public static int snapshot = 0x7f1000c1;
	}

	public static final class style {
		private style() {}
		public static int Theme_MomoMediaPlayer = 0x7f110279;
	}

	public static final class color {
		private color() {}
		public static int momo_green = 0x7f0502bb;
		public static int momo_green_dark = 0x7f0502bc;
		public static int momo_blue = 0x7f0502b9;
		public static int momo_blue_dark = 0x7f0502ba;
		public static int bg_dark = 0x7f050021;
		public static int bg_light = 0x7f050022;
		public static int surface_dark = 0x7f050305;
		public static int surface_light = 0x7f050306;
		public static int text_dark = 0x7f05030d;
		public static int text_light = 0x7f05030e;
	}

	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher = 0x7f0e0000;
	}

	public static final class menu {
		private menu() {}
		public static int bottom_nav_menu = 0x7f0d0000;
	}

}
