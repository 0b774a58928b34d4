/*
 * Theme settings held as strings: colors for the top tab and bottom bar, plus icon and background
 * values for main-screen buttons. Only ic_love is a list.
 */
package qsbk.app.core.model;

import java.util.List;

public class ThemeConfig {
	public String color_main_top_tab;
	public String color_main_bottom;
	public List<String> ic_love;
	public String ic_gift;
	public String ic_share;
	public String ic_comment;
	public String ic_screenshot;
	public String bg_main_top;
	public String ic_back;
	public String ic_main_home;
	public String ic_main_msg;
	public String ic_main_shot;
	public String ic_main_page;
	public String ic_main_follow;

}
