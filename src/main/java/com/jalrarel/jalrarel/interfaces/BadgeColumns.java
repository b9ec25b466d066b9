/*
 * Column-name constants for badge records: id, class, package, badge count and icon.
 */
package com.jalrarel.jalrarel.interfaces;

public interface BadgeColumns {

	public static final String ID = "_id";
	public static final String CLASS = "class";
	public static final String PACKAGE = "package";
	public static final String BADGE_COUNT = "badgecount";
	public static final String ICON = "icon";
}
