package com.melnevex.buffet;

public final class Permissions {

	public static final class MessagePermission {
		/**
		 * Resolves to "com.melnevex.buffet.permission.C2D_MESSAGE", so it follows any change to
		 * PACKAGE_NAME.
		 */
		public static final String C2D_MESSAGE = AppConstants.PACKAGE_NAME
				+ ".permission.C2D_MESSAGE";
	}
}
