package com.sylerel.gamma.data.database;

import android.provider.BaseColumns;

/**
 * Form - the columns used by the SQLite DB for the <code>forms</code> table.
 */
public final class FormColumns implements BaseColumns {
	/**
	 * Column order fixes the cursor indexes: jid is 0, form_id is 1 and form_name is 2.
	 */
	public static final String[] PROJECTION = {"jid", "form_id", "form_name"};
}
