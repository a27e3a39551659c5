package app.state;

import android.content.Context;

import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

// Manages states that are saved in a cfg file under the base folder.
// The caller registers a listener during init.
public class StateManager
{

	/**
	 * Splitting with limit -1 keeps trailing empty fields, e.g. "a||" yields 3 fields.
	 */
	public static final Pattern PIPE_PATTERN = Pattern.compile("\\|", 0);

	private static StateManager instance = null;
	private final String configPath;
	private String baseDir;
	private String rootDir;
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private Context context;
	private StateListener listener = new StateListener(){};

	// Lock used for synchronized access.
	private final ReentrantLock lock = new ReentrantLock();

	private StateManager(Context context, String baseDir, String rootDir)
	{
		// Only the application context is kept, not the one passed in.
		this.context = context.getApplicationContext();
		configPath = baseDir + "/ArtStates.cfg";
		this.baseDir = baseDir;
		this.rootDir = rootDir;
		// The trailing slash lets init compare directory prefixes.
		if (!this.rootDir.endsWith("/")) this.rootDir += "/";
		instance = this;
	}

	// Note: The environment must call this function before any other static methods.
	public static StateManager init(Context context, String baseDir, String rootDir, StateListener listener)
	{
		// An existing instance is reused when its rootDir lies in the new one, e.g. "/a/b/" for
		// "/a" (not "/ab/"), and its base folder is the same. The listener is replaced in either
		// case.
		if (instance == null || !instance.rootDir.startsWith(rootDir.endsWith("/") ? rootDir : rootDir + "/")
				|| !instance.baseDir.equals(baseDir))
		{
			new StateManager(context, baseDir, rootDir);
		}
		instance.listener = listener;
		return instance;
	}

	public static String getBaseDir()
	{
		return getInstance().baseDir;
	}

	public static String parseKey(String fpStr)
	{
		if (fpStr == null) return null;
		// Input with fewer than 11 fields gives null, and the key returned may be empty.
		String[] fpFields = PIPE_PATTERN.split(fpStr, -1);
		// Only the field count is checked here.
		if (fpFields.length < 11) return null;
		return fpFields[0];
	}

	/**
	 * Returns null until init has run.
	 */
	public static StateManager getInstance() {
		return instance;
	}

	// Listener registered by the caller during init.
	public static abstract class StateListener {}

}
