package de.ixvolio.pdf2app.models;

/**
 * Represents the user-created application design which defines the design of
 * the final application (but not the content)
 */
public class Application {
	
	/** entity identifier WS */
	int id;

	/** company this application belongs to WS */
	int company_id;

	/** name of the application WS */
	String name;

	/** keywords for this application WS */
	String keywords;

	/** description for this application WS */
	String description;

	/** whether the application uses coverflow navigation design WS */
	boolean coverflow;

	/** whether the application uses list navigation design WS */
	boolean listview;

	/** whether categories are present in this application WS */
	boolean categories;

	/** whether the application has attachments WS */
	boolean attachment;

	/** whether the application has a vcard WS */
	boolean vcard;

	/** whether the application has stats enabled WS */
	boolean stats; 

	/** whether the application has form entries enabled WS */
	boolean form;

	/** bitmap for the application type WS */
	int app_type;

	/** application gets published to apple enabled flag WS */
	boolean is_apple_enabled;

	/** application gets published to android enabled flag WS */
	boolean is_android_enabled;

	/** language settings for apple version. first value WS */
	String apple_language1;

	/** language settings for android version. first value WS */
	String android_language1;

	/** language settings for apple version. second value WS */
	String apple_language2;

	/** language settings for android version. second value WS */
	String android_language2;

	/** category from the categories list for apple WS */
	String apple_category1;

	/** category from the categories list for android WS */
	String android_category1;

	/** second category from the categories list for apple WS */
	String apple_category2;

	/** second category from the categories list for android WS */
	String android_category2;

	/** thumbnail logo for apple WS */
	String apple_thumbnail;

	/** thumbnail logo for android WS */
	String android_thumbnail;

	/** whether to draw the apple logo glossy WS */
	boolean is_apple_thumbnail_glossy;

	/** whether to draw the android logo glossy WS */
	boolean is_android_thumbnail_glossy;

	/** welcome site for apple WS */
	String apple_welcome_site;

	/** welcome site for android WS */
	String android_welcome_site;

	/** wallpaper file for apple WS */
	String apple_wallpaper;

	/** wallpaper file for android WS */
	String android_wallpaper;

	/** apple screenshot file 1 WS */
	String apple_screenshot1;

	/** apple screenshot file 2 WS */
	String apple_screenshot2;

	/** apple screenshot file 3 WS */
	String apple_screenshot3;

	/** android screenshot file 1 WS */
	String android_screenshot1;

	/** android screenshot file 2 WS */
	String android_screenshot2;

	/** android screenshot file 3 WS */
	String android_screenshot3;

	/**
	 * The accessors below neither validate nor copy. Until set, strings are null, ints are 0 and
	 * booleans are false.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Accessor names keep the underscores of the fields, as in getCompany_id, so renaming a field
	 * means renaming its accessor pair too.
	 */
	public int getCompany_id() {
		return company_id;
	}

	public void setCompany_id(int company_id) {
		this.company_id = company_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Coverflow and listview are separate flags; nothing here keeps them exclusive, so both or
	 * neither may be true.
	 */
	public boolean isCoverflow() {
		return coverflow;
	}

	public void setCoverflow(boolean coverflow) {
		this.coverflow = coverflow;
	}

	public boolean isListview() {
		return listview;
	}

	public void setListview(boolean listview) {
		this.listview = listview;
	}

	public boolean isCategories() {
		return categories;
	}

	public void setCategories(boolean categories) {
		this.categories = categories;
	}

	public boolean isVcard() {
		return vcard;
	}

	public void setVcard(boolean vcard) {
		this.vcard = vcard;
	}

	/**
	 * The application type is stored as the whole int given; no bits are checked, masked or
	 * combined here.
	 */
	public int getApp_type() {
		return app_type;
	}

	public void setApp_type(int app_type) {
		this.app_type = app_type;
	}

	/**
	 * Attachment, form and stats are independent switches with no dependency on each other or on
	 * categories.
	 */
	public boolean isAttachment() {
		return attachment;
	}

	public void setAttachment(boolean attachment) {
		this.attachment = attachment;
	}

	public boolean isForm() {
		return form;
	}

	public void setForm(boolean form) {
		this.form = form;
	}

	public boolean isStats() {
		return stats;
	}

	public void setStats(boolean stats) {
		this.stats = stats;
	}

	/**
	 * For boolean fields that already start with "is_", the getter becomes isIs_..., for example
	 * isIs_apple_enabled.
	 */
	public boolean isIs_apple_enabled() {
		return is_apple_enabled;
	}

	public void setIs_apple_enabled(boolean is_apple_enabled) {
		this.is_apple_enabled = is_apple_enabled;
	}

	/**
	 * The apple and android enabled flags are independent; turning one on never changes the other.
	 */
	public boolean isIs_android_enabled() {
		return is_android_enabled;
	}

	public void setIs_android_enabled(boolean is_android_enabled) {
		this.is_android_enabled = is_android_enabled;
	}

	/**
	 * Each platform has its own pair of language fields, and setting an apple value never touches
	 * the android one.
	 */
	public String getApple_language1() {
		return apple_language1;
	}

	public void setApple_language1(String apple_language1) {
		this.apple_language1 = apple_language1;
	}

	public String getAndroid_language1() {
		return android_language1;
	}

	public void setAndroid_language1(String android_language1) {
		this.android_language1 = android_language1;
	}

	public String getApple_language2() {
		return apple_language2;
	}

	public void setApple_language2(String apple_language2) {
		this.apple_language2 = apple_language2;
	}

	public String getAndroid_language2() {
		return android_language2;
	}

	public void setAndroid_language2(String android_language2) {
		this.android_language2 = android_language2;
	}

	/**
	 * Categories follow the same pattern: two slots per platform, each set separately.
	 */
	public String getApple_category1() {
		return apple_category1;
	}

	public void setApple_category1(String apple_category1) {
		this.apple_category1 = apple_category1;
	}

	public String getAndroid_category1() {
		return android_category1;
	}

	public void setAndroid_category1(String android_category1) {
		this.android_category1 = android_category1;
	}

	public String getApple_category2() {
		return apple_category2;
	}

	public void setApple_category2(String apple_category2) {
		this.apple_category2 = apple_category2;
	}

	public String getAndroid_category2() {
		return android_category2;
	}

	public void setAndroid_category2(String android_category2) {
		this.android_category2 = android_category2;
	}

	/**
	 * Thumbnail, welcome site, wallpaper and screenshot values are plain strings, with no check on
	 * format, path or existence.
	 */
	public String getApple_thumbnail() {
		return apple_thumbnail;
	}

	public void setApple_thumbnail(String apple_thumbnail) {
		this.apple_thumbnail = apple_thumbnail;
	}

	public String getAndroid_thumbnail() {
		return android_thumbnail;
	}

	public void setAndroid_thumbnail(String android_thumbnail) {
		this.android_thumbnail = android_thumbnail;
	}

	/**
	 * The glossy flags default to false when never set.
	 */
	public boolean isIs_apple_thumbnail_glossy() {
		return is_apple_thumbnail_glossy;
	}

	public void setIs_apple_thumbnail_glossy(boolean is_apple_thumbnail_glossy) {
		this.is_apple_thumbnail_glossy = is_apple_thumbnail_glossy;
	}

	public boolean isIs_android_thumbnail_glossy() {
		return is_android_thumbnail_glossy;
	}

	public void setIs_android_thumbnail_glossy(boolean is_android_thumbnail_glossy) {
		this.is_android_thumbnail_glossy = is_android_thumbnail_glossy;
	}

	public String getApple_welcome_site() {
		return apple_welcome_site;
	}

	public void setApple_welcome_site(String apple_welcome_site) {
		this.apple_welcome_site = apple_welcome_site;
	}

	public String getAndroid_welcome_site() {
		return android_welcome_site;
	}

	public void setAndroid_welcome_site(String android_welcome_site) {
		this.android_welcome_site = android_welcome_site;
	}

	public String getApple_wallpaper() {
		return apple_wallpaper;
	}

	public void setApple_wallpaper(String apple_wallpaper) {
		this.apple_wallpaper = apple_wallpaper;
	}

	public String getAndroid_wallpaper() {
		return android_wallpaper;
	}

	public void setAndroid_wallpaper(String android_wallpaper) {
		this.android_wallpaper = android_wallpaper;
	}

	/**
	 * There are exactly three screenshot slots per platform. Supporting a fourth needs new fields
	 * and accessors, since there is no list form.
	 */
	public String getApple_screenshot1() {
		return apple_screenshot1;
	}

	public void setApple_screenshot1(String apple_screenshot1) {
		this.apple_screenshot1 = apple_screenshot1;
	}

	public String getApple_screenshot2() {
		return apple_screenshot2;
	}

	public void setApple_screenshot2(String apple_screenshot2) {
		this.apple_screenshot2 = apple_screenshot2;
	}

	public String getApple_screenshot3() {
		return apple_screenshot3;
	}

	public void setApple_screenshot3(String apple_screenshot3) {
		this.apple_screenshot3 = apple_screenshot3;
	}

	public String getAndroid_screenshot1() {
		return android_screenshot1;
	}

	public void setAndroid_screenshot1(String android_screenshot1) {
		this.android_screenshot1 = android_screenshot1;
	}

	public String getAndroid_screenshot2() {
		return android_screenshot2;
	}

	public void setAndroid_screenshot2(String android_screenshot2) {
		this.android_screenshot2 = android_screenshot2;
	}

	public String getAndroid_screenshot3() {
		return android_screenshot3;
	}

	public void setAndroid_screenshot3(String android_screenshot3) {
		this.android_screenshot3 = android_screenshot3;
	}
}
