package qsbk.app.ye.videotools;

public final class R {
	public static final class drawable {
		public static final int beautybrightness = 2130837602;
		public static final int nmap = 2130838675;
		public static final int brannan_process = 2130837677;
		public static final int brannan_blowout = 2130837674;
		public static final int brannan_contrast = 2130837675;
		public static final int brannan_luma = 2130837676;
		public static final int brannan_screen = 2130837678;

		public static final int earlybird_curves = 2130837729;
		public static final int earlybird_overlay_map = 2130837731;
		public static final int earlybird_map = 2130837730;
		public static final int earlybird_blowout = 2130837728;
		public static final int vignette_map = 2130838772;

		public static final int xpro_map = 2130838779;
		public static final int sutro_metal = 2130838729;
		public static final int soft_light = 2130838723;
		public static final int sutro_edge_burn = 2130838728;
		public static final int sutro_curves = 2130838727;
		
		public static final int lomo_map = 2130838661;
		public static final int inkwell_map = 2130837954;
		public static final int nashville_map = 2130838669;
		public static final int sexy = 2130838715;
		public static final int blackwhite = 2130837673;
		public static final int angel = 2130837588;
		
		public static final int kelvin_map = 2130837957;
		public static final int watermark = 2130838775;
	}
	
	public static final class string {
		public static final int app_name = 2131165250;
	}
	
	public static final class style {
		public static final int AppBaseTheme = 2131296268;
		public static final int AppTheme = 2131296404;
	}
}
