/*
 * Holds a fixed table of named int constants for string entries, an appcompat block followed by a
 * few app-level ones, with nothing computed at run time. Each field is a static final int set from
 * a literal, so the Java compiler copies the value into any class that reads it, and a changed
 * number here reaches those callers only after they are recompiled.
 */
package com.selnoVio.wbdraw;

/**
 *字符串
 * **/
public final class R$string {

	/**
	 * The only constructor is private, so the class cannot be instantiated and is used through its
	 * static fields alone.
	 */
	private R$string() {}

	// ---- appcompat string start ----

	public static final int abc_action_bar_home_description = 2131558400;

	/**
	 * The appcompat block rises by one per entry, from 2131558400 for the first field to
	 * 2131558426 for the last, 27 values in declaration order.
	 */
	public static final int abc_action_bar_up_description = 2131558401;

	public static final int abc_action_menu_overflow_description = 2131558402;

	public static final int abc_action_mode_done = 2131558403;

	public static final int abc_activity_chooser_view_see_all = 2131558404;

	public static final int abc_activitychooserview_choose_application = 2131558405;

	public static final int abc_capital_off = 2131558406;

	public static final int abc_capital_on = 2131558407;

	public static final int abc_menu_alt_shortcut_label = 2131558408;

	public static final int abc_menu_ctrl_shortcut_label = 2131558409;

	public static final int abc_menu_delete_shortcut_label = 2131558410;

	public static final int abc_menu_enter_shortcut_label = 2131558411;

	public static final int abc_menu_function_shortcut_label = 2131558412;

	public static final int abc_menu_meta_shortcut_label = 2131558413;

	public static final int abc_menu_shift_shortcut_label = 2131558414;

	public static final int abc_menu_space_shortcut_label = 2131558415;

	public static final int abc_menu_sym_shortcut_label = 2131558416;

	public static final int abc_prepend_shortcut_label = 2131558417;

	public static final int abc_search_hint = 2131558418;

	public static final int abc_searchview_description_clear = 2131558419;

	public static final int abc_searchview_description_query = 2131558420;

	public static final int abc_searchview_description_search = 2131558421;

	public static final int abc_searchview_description_submit = 2131558422;

	public static final int abc_searchview_description_voice = 2131558423;

	public static final int abc_shareactionprovider_share_with = 2131558424;

	public static final int abc_shareactionprovider_share_with_application = 2131558425;

	public static final int abc_toolbar_collapse_description = 2131558426;

	// ---- appcompat string end ----

	public static final int app_name = 2131558431;

	public static final int search_menu_title = 2131558604;

	public static final int status_bar_notification_info_overflow = 2131558616;

	public static final int txt_logout_title1 = 2131558674;
	/**
	 * Numbers here do not follow declaration order: each logout content value is two below its
	 * matching title, for example 2131558672 for content1 against 2131558674 for title1.
	 */
	public static final int txt_logout_content1 = 2131558672;
	public static final int txt_logout_title2 = 2131558675;
	public static final int txt_logout_content2 = 2131558673;

}
