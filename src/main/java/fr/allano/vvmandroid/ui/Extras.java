package fr.allano.vvmandroid.ui;

/**
 * Extra keys (intent's parameters) to be used.
 */
public final class Extras {

	/** Default empty extra. */
	public final static String EXTRA_NONE = null;

	/** Base prefix of extras. */
	private final static String EXTRA_BASE = "fr.allano.vvmandroid.ui.intent.extra.";

	/** Specifies the title of an activity. */
	public final static String EXTRA_ACTIVITY_TITLE = EXTRA_BASE + "title";

	/**
	 * Specifies an identifier (extra index) in a list of items of an activity.
	 */
	public final static String EXTRA_SELECT_ITEM = EXTRA_BASE + "item";

	/** Specifies the message attributes to be retrieved during query. */
	public final static String EXTRA_MESSAGE_FILTER = EXTRA_BASE + "specialization";

	/** Specifies a message group to turn on */
	public final static String EXTRA_MESSAGE_GROUP_ON = EXTRA_BASE + "group.on";

	/** Specifies a message group to turn off */
	public final static String EXTRA_MESSAGE_GROUP_OFF = EXTRA_BASE + "group.off";

}
